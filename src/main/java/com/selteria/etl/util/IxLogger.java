/*
 * Contract for ETL loggers such as GxTextFileLogger. initialize comes first, with the config, a
 * key prefix and the notifiers; then come start and close pairs for the ETL, each action and each
 * step, with nextval supplying ids. It also reads an action's row-count constraints and updates a
 * single constraint.
 */
package com.selteria.etl.util;

import com.selteria.etl.action.IxAction;
import com.selteria.etl.action.IxActionStep;
import com.selteria.etl.action.IxEtl;
import com.selteria.etl.config.IxConfig;

import java.util.ArrayList;

/**
 * Records the start and close of an ETL, its actions and their steps, and hands out log ids.
 */
public interface IxLogger {
    void initialize (IxConfig config, String prefix, ArrayList notifiers) throws Throwable;

    void startEtl (IxEtl etl) throws Throwable;
    void closeEtl (IxEtl etl) throws Throwable;
    int getLastOpenEtlId (IxEtl etl) throws Throwable;
    boolean isEtlStopSignalled (IxEtl etl) throws Throwable;

    void startAction (IxAction action) throws Throwable;
    void closeAction (IxAction action) throws Throwable;

    void startActionStep (IxActionStep step) throws Throwable;
    void updateActionStep (IxActionStep step) throws Throwable;
    void closeActionStep (IxActionStep step) throws Throwable;

    int nextval () throws Throwable;

    ArrayList getRowCountConstraints (String actionName) throws Throwable;
    void updateRowCountConstraint (GxRowCountConstraint constraint) throws Throwable;
}
