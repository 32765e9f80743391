package com.selteria.etl.util;

/**
 * Takes one line of a log.
 */
public interface IxCommonLogger {
    void log (String message);
}
