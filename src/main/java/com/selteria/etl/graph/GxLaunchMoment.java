/*
 * Decides whether a scheduled launch is allowed at the current moment, from rules read out of one
 * XML element. The constructor fills a time-of-day window, a date range, an optional weekly,
 * month-date or month-weekday pattern given by the dates list, and an optional Java or SQL custom
 * check. isValid applies the checks in turn and stops at the first that fails; the custom check
 * comes last, so it is evaluated only once all calendar checks pass, and its result is cached for
 * the polling interval.
 */
package com.selteria.etl.graph;

import com.selteria.etl.util.GxDb;
import com.selteria.etl.util.GxUtils;
import com.selteria.etl.util.GxXmlUtils;

import java.sql.Connection;
import java.sql.Timestamp;

import org.w3c.dom.Element;

public class GxLaunchMoment {

	protected static final int EVERY_DAY = 0;
	protected static final int EVERY_WEEK = 1;
	protected static final int EVERY_MONTH_DAY = 2;	
	protected static final int EVERY_MONTH_DATE = 3;	
	
	protected static final int NO_CUSTOM_FUNCTION = 0;
	protected static final int JAVA_CUSTOM_FUNCTION = 1;
	protected static final int SQL_CUSTOM_FUNCTION = 2;
	
	protected boolean m_Ignore = false;
	/**
	 * These defaults are replaced in the constructor; times are parsed with the "HH:mm:ss"
	 * pattern.
	 */
	protected Timestamp m_FromTime = GxUtils.parseDateTime("00:00:00", "HH:mm:ss");
	protected Timestamp m_ToTime = GxUtils.parseDateTime("23:59:59", "HH:mm:ss");
	protected Timestamp m_FromDate = GxUtils.EMPTY_DATE; 
	protected Timestamp m_ToDate = GxUtils.EMPTY_DATE; 
	protected int m_LaunchMomentType = EVERY_DAY;
	protected String[] m_Dates;
	protected int m_CustomFunctionType = NO_CUSTOM_FUNCTION;
	protected String m_CustomFunctionBody = "";
	protected String m_ConnectionPrefix = "";
	/**
	 * Seconds between custom-function evaluations; checkCustomFunction multiplies it by 1000.
	 */
	protected int m_PollingInterval = 3600; 
	/**
	 * -1 means never polled, which forces evaluation on the next check.
	 */
	protected long m_LastCustomFunctionPoll = -1;
	protected boolean m_LastCustomFunctionResult = false;
	
	public GxLaunchMoment(Element parent) throws Throwable {
		m_Ignore = "true".equalsIgnoreCase(GxUtils.nvl(GxXmlUtils.getChildNodeValue(parent, "Ignore")));
		m_FromTime = GxUtils.parseDateTime(GxUtils.nvl(GxXmlUtils.getChildNodeValue(parent, "FromTime"), "00:00:00"), "HH:mm:ss");
		m_ToTime = GxUtils.parseDateTime(GxUtils.nvl(GxXmlUtils.getChildNodeValue(parent, "ToTime"), "23:59:59"), "HH:mm:ss");
		
		m_FromDate = GxUtils.parseDateTime(GxUtils.nvl(GxXmlUtils.getChildNodeValue(parent, "FromDate"), "1970.01.01"), "yyyy.MM.dd");
		m_ToDate = GxUtils.parseDateTime(GxUtils.nvl(GxXmlUtils.getChildNodeValue(parent, "ToDate"), "9999.12.31"), "yyyy.MM.dd");
		
		String everyWeek = GxUtils.nvl(GxXmlUtils.getChildNodeValue(parent, "EveryWeek"));
		String everyMonthDay = GxUtils.nvl(GxXmlUtils.getChildNodeValue(parent, "EveryMonthDay"));
		String everyMonthDate = GxUtils.nvl(GxXmlUtils.getChildNodeValue(parent, "EveryMonthDate"));
		// If several pattern flags are "true", weekly wins over month-day, which wins over
		// month-date.
		m_LaunchMomentType = "true".equalsIgnoreCase(everyWeek) ? EVERY_WEEK : 
			"true".equalsIgnoreCase(everyMonthDay) ? EVERY_MONTH_DAY : 
				"true".equalsIgnoreCase(everyMonthDate) ? EVERY_MONTH_DATE : EVERY_DAY;
		String dates = GxUtils.nvl(GxXmlUtils.getChildNodeValue(parent, "dates"), "");
		// Holds weekday numbers, month dates, or "n:weekday" pairs, by pattern type; "-1" stands
		// for the last one in the month.
		m_Dates = GxUtils.parseCSV(dates);
		
		String javaCustomFunction = GxUtils.nvl(GxXmlUtils.getChildNodeValue(parent, "JavaCustomFunction"));
		String sqlCustomFunction = GxUtils.nvl(GxXmlUtils.getChildNodeValue(parent, "SqlCustomFunction"));
		m_CustomFunctionType = "true".equalsIgnoreCase(javaCustomFunction) ? JAVA_CUSTOM_FUNCTION : 
			"true".equalsIgnoreCase(sqlCustomFunction) ? SQL_CUSTOM_FUNCTION : NO_CUSTOM_FUNCTION;
		m_CustomFunctionBody = GxUtils.nvl(GxXmlUtils.getChildNodeValue(parent, "CustomFunction"));
		String connectionName = GxUtils.nvl(GxXmlUtils.getChildNodeValue(parent, "ConnectionName"));
		// A named connection is looked up under "connection.<name>", otherwise under "Repository".
		m_ConnectionPrefix = GxUtils.notEmpty(connectionName) ? "connection." + connectionName : "Repository";
		// A missing value keeps the default of 3600.
		m_PollingInterval = GxUtils.parseInt(GxUtils.nvl(GxXmlUtils.getChildNodeValue(parent, "PollingInterval")), m_PollingInterval);
	}
	
	public boolean isIgnore() {
		return m_Ignore;
	}
	
	public boolean isValid() throws Throwable {
		Timestamp now = GxUtils.now();
		if (!checkTimes(now)) {
			return false;
		}
		else if (!checkDates(now)) {
			return false;
		}
		else if (!checkWeekDays(now)) {
			return false;
		}
		else if (!checkMonthDays(now)) {
			return false;
		}
		else if (!checkMonthDates(now)) {
			return false;
		}
		else if (!checkCustomFunction(now)) {
			return false;
		}
		
		return true;
	}

	protected boolean checkTimes(Timestamp moment) {
		Timestamp timeOnly = GxUtils.timeOnly(moment);
		
		// When from is not before to, the window crosses midnight: 22:00 to 06:00 accepts 23:30
		// and 05:00 but rejects 12:00. Equal times also take this branch and accept every time;
		// both bounds are inclusive.
		if (m_FromTime.before(m_ToTime)) {
			return !timeOnly.before(m_FromTime) && !timeOnly.after(m_ToTime);
		}
		else {
			return !timeOnly.before(m_FromTime) || !timeOnly.after(m_ToTime);
		}
	}

	protected boolean checkDates(Timestamp moment) {
		boolean result = true;
		
		Timestamp dateOnly = GxUtils.trunc(moment);
		
		// Bounds are compared by reference to EMPTY_DATE, and both are inclusive.
		if (result && m_FromDate!=GxUtils.EMPTY_DATE) {
			result = result & !dateOnly.before(m_FromDate);
		}
		
		if (result && m_ToDate!=GxUtils.EMPTY_DATE) {
			result = result & !dateOnly.after(m_ToDate);
		}
		return result;
	}
	
	protected boolean checkWeekDays(Timestamp moment) {
		if (m_LaunchMomentType!=EVERY_WEEK) {
			return true;
		}
		String weekDay = String.valueOf(GxUtils.getWeekDay(moment));
		for (int i=0; i<m_Dates.length; i++) {
			if (m_Dates[i].equals(weekDay)) {
				return true;
			}
		}
		return false;
	}

	protected boolean checkMonthDates(Timestamp moment) {
		if (m_LaunchMomentType!=EVERY_MONTH_DATE) {
			return true;
		}
		// An entry of "-1" matches only on the month's last day, whatever the month's length.
		String monthDate = String.valueOf(GxUtils.getMonthDate(moment));
		boolean lastDay = GxUtils.isLastMonthDate(moment); 
		for (int i=0; i<m_Dates.length; i++) {
			if (m_Dates[i].equals(monthDate) || (lastDay && "-1".equals(m_Dates[i]))) {
				return true;
			}
		}
		return false;
	}

	protected boolean checkMonthDays(Timestamp moment) {
		if (m_LaunchMomentType!=EVERY_MONTH_DAY) {
			return true;
		}
		
		String currWeekDay = String.valueOf(GxUtils.getWeekDay(moment));
		String currWeekDayNoInMonth = String.valueOf(GxUtils.getWeekDayNoInMonth(moment));
		boolean lastWeekDayInMonth = GxUtils.isLastWeekDayInMonth(moment); 
		for (int i=0; i<m_Dates.length; i++) {
			// Each entry needs a colon, such as "2:3" for the second occurrence in the month of
			// weekday 3 or "-1:3" for its last; without one, indexOf gives -1 and substring
			// throws.
			int colon = m_Dates[i].indexOf(':');
			String weekDayNoInMonth = m_Dates[i].substring(0, colon);
			String weekDay = m_Dates[i].substring(colon+1);
			if (weekDay.equals(currWeekDay) && (currWeekDayNoInMonth.equalsIgnoreCase(weekDayNoInMonth) || (lastWeekDayInMonth && "-1".equals(weekDayNoInMonth)))) {
				return true;
			}
		}
		return false;
	}
	
	protected boolean checkCustomFunction(Timestamp moment) throws Throwable {
		if (m_CustomFunctionType==NO_CUSTOM_FUNCTION || GxUtils.isEmpty(GxUtils.trimSpace(m_CustomFunctionBody))) {
			return true;
		}
		
		// Re-evaluates on first use or once the interval has passed, else returns the cached
		// result. Example: interval 3600 and last poll at t give a new evaluation at t + 3,600,000
		// ms or later.
		if (m_LastCustomFunctionPoll==-1 || m_LastCustomFunctionPoll+m_PollingInterval*1000L<=System.currentTimeMillis()) {
			m_LastCustomFunctionPoll = System.currentTimeMillis();
			if (m_CustomFunctionType==JAVA_CUSTOM_FUNCTION) {
				m_LastCustomFunctionResult = GxUtils.evalBinaryFunction(m_CustomFunctionBody);				
			}
			else {
				// The connection is closed in finally, also when the query throws; the poll time
				// is already updated, so a failure is not retried before the interval passes.
				Connection connection = GxDb.openConnection(m_ConnectionPrefix);
				try {
					m_LastCustomFunctionResult = GxDb.calcBinary(connection, m_CustomFunctionBody);
				}
				finally {
					GxDb.closeConnection(connection);
				}
			}
		}
		return m_LastCustomFunctionResult;
	}
	
	/*
	 * forces the custom function to be evaluated again on the next check
	 */
	public void ClearLastCustomFunctionPollMoment() {
		m_LastCustomFunctionPoll = -1;
	}

}
