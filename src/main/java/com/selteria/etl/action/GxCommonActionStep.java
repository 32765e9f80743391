/*
 * Records one step of an action with the given name, object and row counts, taking its start from
 * the action and its end from the current time.
 */
package com.selteria.etl.action;

import com.selteria.etl.util.GxUtils;

public class GxCommonActionStep extends GxAbstractActionStep {
	
	public GxCommonActionStep(IxAction action,
			String name, 
			String objectName, 
			int succeedRows, 
			int failedRows) throws Throwable {
		super(action);
		
		m_Name = name;
		m_ObjectName = objectName;
		m_SucceedRows = succeedRows;
		m_FailedRows = failedRows;
		m_StartTime = action.getStartTime();
		m_EndTime = GxUtils.now();
	}
}
