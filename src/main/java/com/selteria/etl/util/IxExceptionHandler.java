package com.selteria.etl.util;

import org.w3c.dom.Element;

/**
 * Turns an exception into a readable message, set up from its handler element.
 */
public interface IxExceptionHandler {
    void init (String handlerName, Element parent) throws Throwable;
    String translate (Throwable exception);
}
