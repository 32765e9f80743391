package com.selteria.etl.util;

/**
 * Told of the progress of a long operation every getProgressStep() units.
 */
public interface IxProgressNotifier {
    void start () throws Throwable;
    void update (int progress) throws Throwable;
    void complete (int processed) throws Throwable;
    int getProgressStep ();
}
