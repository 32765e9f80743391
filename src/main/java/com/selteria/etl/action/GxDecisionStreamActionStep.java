/*
 * Builds an action step from one row of run data: the owning action's start time and the current
 * time, the upper-cased TABLE_NAME, and a succeeded-row count; failed rows are always zero.
 */
package com.selteria.etl.action;

import com.selteria.etl.util.GxUtils;

import java.util.HashMap;

public class GxDecisionStreamActionStep extends GxAbstractActionStep {
  
  public GxDecisionStreamActionStep(IxAction action, String name, HashMap columnMap) throws Throwable {
    super(action);

    m_StartTime = action.getStartTime();
    m_EndTime = GxUtils.now();

    m_Name = name;
    m_ObjectName = GxUtils.nvl((String)columnMap.get("TABLE_NAME")).toUpperCase();
    // The count column name wraps the step name with trailing E trimmed, so UPDATE reads
    // ROWS_UPDATED and INSERT reads ROWS_INSERTED.
    m_SucceedRows = GxUtils.nvl((Number)columnMap.get("ROWS_" + GxUtils.rtrim(m_Name, "E") + "ED")).intValue();
    m_FailedRows = 0;
  }
}
