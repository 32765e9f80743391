/*
 * Forwards ETL lifecycle events to the notifiers handed to initialize. Each start method posts
 * "START" and each close method posts "STOP" for the etl, action or step, to every notifier in
 * list order. The row-count constraint methods are defaults that return an empty list or ignore
 * the update.
 */
package com.selteria.etl.util;

import com.selteria.etl.action.IxAction;
import com.selteria.etl.action.IxActionStep;
import com.selteria.etl.action.IxEtl;
import com.selteria.etl.config.IxConfig;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class GxAbstractLogger implements IxLogger {
    protected Object m_SyncRoot = new Object();  // Synchronization object
    protected ArrayList m_Notifiers;

    public void initialize (IxConfig config, String prefix, ArrayList notifiers) throws Throwable {
        // The list is kept by reference. Every event method iterates it, so initialize must run
        // first.
        m_Notifiers = notifiers;
    }

    public void startEtl (IxEtl etl) throws Throwable {
        // If a notifier throws, the loop stops, later notifiers miss the event, and the exception
        // propagates to the caller.
        Iterator it = m_Notifiers.iterator();
        while (it.hasNext()) {
            IxNotifier notifier = (IxNotifier) it.next();
            notifier.postEvent (etl, "START");
        }
    }

    public void closeEtl (IxEtl etl) throws Throwable {
        Iterator it = m_Notifiers.iterator();
        while (it.hasNext()) {
            IxNotifier notifier = (IxNotifier) it.next();
            notifier.postEvent (etl, "STOP");
        }
    }

    public void startAction (IxAction action) throws Throwable {
        Iterator it = m_Notifiers.iterator();
        while (it.hasNext()) {
            IxNotifier notifier = (IxNotifier) it.next();
            notifier.postEvent (action, "START");
        }
    }

    public void closeAction (IxAction action) throws Throwable {
        Iterator it = m_Notifiers.iterator();
        while (it.hasNext()) {
            IxNotifier notifier = (IxNotifier) it.next();
            notifier.postEvent (action, "STOP");
        }
    }

    public void startActionStep (IxActionStep step) throws Throwable {
        Iterator it = m_Notifiers.iterator();
        while (it.hasNext()) {
            IxNotifier notifier = (IxNotifier) it.next();
            notifier.postEvent (step, "START");
        }
    }

    public void closeActionStep (IxActionStep step) throws Throwable {
        Iterator it = m_Notifiers.iterator();
        while (it.hasNext()) {
            IxNotifier notifier = (IxNotifier) it.next();
            notifier.postEvent (step, "STOP");
        }
    }

    public ArrayList getRowCountConstraints (String actionName) throws Throwable {
        return new ArrayList();
    }
    
    public void updateRowCountConstraint (GxRowCountConstraint constraint) throws Throwable {
    }
}
