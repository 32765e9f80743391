package com.selteria.etl.util;

import org.w3c.dom.Element;

/**
 * An exception handler plug-in that translates
 * an exception into its description.
 *
 * @see	GxAbstractExceptionHandler
 * @see	GxExceptionTranslator
 */
public class GxPlannedExceptionHandler extends GxAbstractExceptionHandler {

	/**
	 * Default constructor.
	 */
	public GxPlannedExceptionHandler() throws Throwable {
		super();
	}

	/**
	 * No need to initialize anything.
	 *
	 * @param	handlerName
	 * 			See the parameter of <i>super</i>.
	 *
	 * @param	parent
	 *			See the parameter of <i>super</i>.
	 *
	 * @exception	Throwable
	 *				See the exception of <i>super</i>.
	 */
	public void init(String handlerName, Element parent) throws Throwable {
		// Nothing to do ...
	}

	/**
	 * Performs exception internal translation.
	 *
	 * @param   exception
	 *          The caught exception.
	 *
	 * @see		GxUtils#getExceptionDescription(Throwable)
	 */
	public String translate(Throwable exception) {
		return GxUtils.getExceptionDescription(exception);
	}
}
