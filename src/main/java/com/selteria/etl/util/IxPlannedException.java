package com.selteria.etl.util;

/**
 * Marks an exception the program raises on purpose, whose message is shown as it is.
 */
public interface IxPlannedException {
}
