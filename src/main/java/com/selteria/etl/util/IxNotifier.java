package com.selteria.etl.util;

import com.selteria.etl.action.IxLoggedEvent;
import com.selteria.etl.config.IxConfig;

/**
 * Receives the START and STOP events a logger posts.
 */
public interface IxNotifier {
    void initialize (IxConfig config, String prefix) throws Throwable;
    void postEvent (IxLoggedEvent loggedEvent, String eventType) throws Throwable;
}
