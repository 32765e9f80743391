/*
 * Holds row-count limits for one action step, identified by action, object and step name, and
 * checks a finished step's succeeded and failed row counts against them. Instances come either
 * from a map of upper-case column names or from a step itself with every limit disabled, and
 * findConstraint picks the entry that matches a step. validate adds error and warning text to the
 * step. It then folds the step's total into a running average and run count, which the getters
 * expose to the caller.
 */
package com.selteria.etl.util;

import com.selteria.etl.action.IxActionStep;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class GxRowCountConstraint
	{
	protected String m_ActionName;
	protected String m_ObjectName;
	protected String m_StepName;
	protected boolean m_Ignore;
	protected int m_FailedRowCount;
	protected double m_FailedRowPercent;
	protected int m_MinRowCount;
	protected int m_MaxRowCount;
	protected double m_AvgRowCount;
	protected double m_WarningThreshold;
	protected double m_ErrorThreshold;
	protected int m_RunCount;

	/**
	 * Missing values fall back to defaults that switch each check off: MAX_VALUE for the percent
	 * and thresholds, the int extremes for the bounds, and zero for the average and run count. The
	 * threshold keys are read under the spellings shown.
	 */
	public GxRowCountConstraint(HashMap columnMap) throws Throwable
		{
		m_ActionName = GxUtils.nvl((String) columnMap.get("ACTION_NAME"));
		m_ObjectName = GxUtils.nvl((String) columnMap.get("OBJECT_NAME"));
		m_StepName = GxUtils.nvl((String) columnMap.get("STEP_NAME"));
		m_Ignore = "Y".equals(columnMap.get("IGNORE"));
		m_FailedRowCount = GxUtils.convertToInt(columnMap.get("FAILED_ROW_COUNT"), 0);
		m_FailedRowPercent = GxUtils.convertToDouble(columnMap.get("FAILED_ROW_PERCENT"), Double.MAX_VALUE);
		m_MinRowCount = GxUtils.convertToInt(columnMap.get("MIN_ROW_COUNT"), Integer.MIN_VALUE);
		m_MaxRowCount = GxUtils.convertToInt(columnMap.get("MAX_ROW_COUNT"), Integer.MAX_VALUE);
		m_AvgRowCount = GxUtils.convertToDouble(columnMap.get("AVG_ROW_COUNT"), 0);
		m_WarningThreshold = GxUtils.convertToDouble(columnMap.get("WARNING_TRESHOLD"), Double.MAX_VALUE);
		m_ErrorThreshold = GxUtils.convertToDouble(columnMap.get("ERROR_TRESHOLD"), Double.MAX_VALUE);
		m_RunCount = GxUtils.convertToInt(columnMap.get("RUN_COUNT"), 0);
		}

	/**
	 * Names are upper-cased here, but findConstraint compares them ignoring case, so instances
	 * from either constructor match the same step.
	 */
	public GxRowCountConstraint(IxActionStep step) throws Throwable
		{
		m_ActionName = step.getAction().getName().toUpperCase();
		m_ObjectName = step.getObjectName().toUpperCase();
		m_StepName = step.getName().toUpperCase();
		m_Ignore = false;
		m_FailedRowCount = 0;
		m_FailedRowPercent = Double.MAX_VALUE;
		m_MinRowCount = Integer.MIN_VALUE;
		m_MaxRowCount = Integer.MAX_VALUE;
		m_AvgRowCount = 0;
		m_WarningThreshold = Double.MAX_VALUE;
		m_ErrorThreshold = Double.MAX_VALUE;
		m_RunCount = 0;
		}

	public String getActionName()
		{
		return m_ActionName;
		}

	public String getObjectName()
		{
		return m_ObjectName;
		}

	public String getStepName()
		{
		return m_StepName;
		}

	public double getAvgRowCount()
		{
		return m_AvgRowCount;
		}

	public int getRunCount()
		{
		return m_RunCount;
		}

	/**
	 * Returns the first entry whose three names equal the step's, ignoring case, or null when none
	 * matches. Every list element must be a GxRowCountConstraint, or the cast throws.
	 */
	public static GxRowCountConstraint findConstraint(ArrayList constraints, IxActionStep step)
		{
		Iterator it = constraints.iterator();
		while (it.hasNext())
			{
			GxRowCountConstraint constraint = (GxRowCountConstraint) it.next();
			if (constraint.m_ActionName.equalsIgnoreCase(step.getAction().getName()) &&
				constraint.m_ObjectName.equalsIgnoreCase(step.getObjectName()) &&
				constraint.m_StepName.equalsIgnoreCase(step.getName()))
				{
				return constraint;
				}
			}
		return null;
		}

	public boolean validate(IxActionStep step) throws Throwable
		{
		String error = "";
		String warning = "";
		int failedRows = step.getFailedRows();
		int totalRows = step.getSucceedRows() + failedRows;
		if (!m_Ignore)
			{
			String msg = GxUtils.format("%s rows failed\n", failedRows+"");
			// The absolute failed-row limit applies only while no percent limit is configured. For
			// example, FAILED_ROW_COUNT 5 with 6 failed rows is an error unless FAILED_ROW_PERCENT
			// was also given.
			if (failedRows > m_FailedRowCount && m_FailedRowPercent == Double.MAX_VALUE)
				{
				error += msg;
				}
			if (totalRows != 0)
				{
				// Example: 3 failed out of 200 total gives 1.5 percent, which is an error only
				// when the limit is below 1.5. The zero check above avoids dividing by zero.
				double percent = failedRows * 1.0 / totalRows * 100;
				if (totalRows != 0 && percent > m_FailedRowPercent)
					{
					error += msg;
					}
				}
			// Failed rows produce only a warning, and only when neither failed-row check has
			// already raised an error.
			if (GxUtils.isEmpty(error))
				{
				if (failedRows > 0)
					{
					warning = warning + msg;
					}
				}
			if (totalRows < m_MinRowCount)
				{
				error = error + GxUtils.format("Total number of rows (%s) is less then allowed (%s)\n", totalRows+"", m_MinRowCount+"");
				}
			if (totalRows > m_MaxRowCount)
				{
				error = error + GxUtils.format("Total number of rows (%s) is greater then allowed (%s)\n", totalRows+"", m_MaxRowCount+"");
				}
			if (totalRows != 0 && m_AvgRowCount != 0)
				{
				msg = GxUtils.format("Total number of rows (%s) very different from an average one (%s)\n",
					totalRows+"", Math.round(m_AvgRowCount*100)/100.+"");
				// Deviation is measured against both the average and the current total. For
				// example, a total of 50 against an average of 100 gives 50 and 100 percent. Error
				// thresholds are tested before warning thresholds, so one message is added at
				// most.
				double percent1 = Math.abs(totalRows - m_AvgRowCount)/m_AvgRowCount * 100;
				double percent2 = Math.abs(totalRows - m_AvgRowCount)/totalRows * 100;
				if (percent1 > m_ErrorThreshold || percent2 > m_ErrorThreshold)
					{
					error += msg;
					}
				else if (percent1 > m_WarningThreshold || percent2 > m_WarningThreshold)
					{
					warning += msg;
					}
				}
			if (GxUtils.notEmpty(error))
				{
				step.addError(GxUtils.rtrim(error, "\n"));
				}
			if (GxUtils.notEmpty(warning))
				{
				step.addWarning(GxUtils.rtrim(warning, "\n"));
				}
			}
		// Runs with zero rows leave the average alone. Example: an average of 100 over 3 runs plus
		// a total of 200 gives (300+200)/4 = 125. This update happens even when the constraint is
		// ignored.
		if (totalRows != 0)
			{
			m_AvgRowCount = (m_AvgRowCount*m_RunCount + totalRows) / (m_RunCount+1);
			m_RunCount += 1;
			}
		// True when no error text was built; warnings alone still return true.
		return GxUtils.isEmpty(error);
		}
	}
