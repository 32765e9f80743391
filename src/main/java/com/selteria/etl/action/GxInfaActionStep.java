/*
 * Builds one action step from a session target row: the upper-cased target instance name is split
 * at "__" into the operation, used as the step name, and the object name, and the succeeded and
 * failed row counts are copied. Start time comes from the parent action and end time is the moment
 * of creation. The target's last error becomes a warning unless it reads "No errors encountered.",
 * in which case an empty text is passed.
 */
package com.selteria.etl.action;

import com.selteria.etl.util.GxUtils;

import java.util.HashMap;

public class GxInfaActionStep extends GxAbstractActionStep
{

	public GxInfaActionStep(IxAction parent, HashMap columnMap)
		throws Throwable
	{
		super(parent);
		m_StartTime = parent.getStartTime();
		m_EndTime = GxUtils.now();

		String targetName = GxUtils.nvl((String)columnMap.get("TARGET_INST_NAME")).toUpperCase();
		if (targetName.endsWith("__INSERT"))
		{
			m_Name = "INSERT";
			m_ObjectName = GxUtils.trimSuffix(targetName, "__INSERT");
		}
		else if (targetName.endsWith("__UPDATE"))
		{
			m_Name = "UPDATE";
			m_ObjectName = GxUtils.trimSuffix(targetName, "__UPDATE");
		}
		else if (targetName.endsWith("__DELETE"))
		{
			m_Name = "DELETE";
			m_ObjectName = GxUtils.trimSuffix(targetName, "__DELETE");
		}
		else if (targetName.indexOf("__") != -1)
		{
			m_Name = targetName.substring(targetName.indexOf("__") + 2);
			m_ObjectName = targetName.substring(0, targetName.indexOf("__"));
		}
		else
		{
			// A name without "__" counts as a whole-object process step.
			m_Name = "PROCESS";
			m_ObjectName = targetName;
		}

		m_SucceedRows = GxUtils.nvl((Number)columnMap.get("SUCC_ROWS")).intValue();
		m_FailedRows = GxUtils.nvl((Number)columnMap.get("FAIL_ROWS")).intValue();
		String msg = (String)columnMap.get("LAST_ERROR");
		msg = "No errors encountered.".equalsIgnoreCase(msg) ? "" : msg;
		addWarning(msg);
	}

}
