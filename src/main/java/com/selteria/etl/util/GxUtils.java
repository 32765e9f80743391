/*
 * Static helpers for the ETL program. They cover placeholder and macro substitution, quoted CSV
 * splitting and joining, character trimming, date handling, file and zip I/O, running and stopping
 * external processes, script evaluation passed to GxEtlRunner, and a reversible XOR-plus-hex text
 * encoding. Shared state is limited to the static formats m_SDF and m_DF, which back
 * formatDateTime, the one-argument parseDateTime and getDbNumber. Several helpers depend on
 * others: map/string conversion goes through makeCSV and parseCSV, resource loading falls back to
 * getFileFromAppJar and so to getAppLocation, and destroyProcessTree uses run and
 * decomposeWithSeparator to walk "ps -ef" output.
 */
package com.selteria.etl.util;

import bsh.TargetError;

import com.selteria.etl.GxEtlRunner;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.rmi.server.UID;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Logger;

public class GxUtils
{
	// for getFilePart()
	public static final int FILE_HEADER = 0;
	public static final int FILE_TAIL = 1;

	// default quote character - doubled inside CSV values
	protected static final char QUOTE_CHAR = '\"';

	/**
	 * Polling interval in milliseconds, slept between checks in run, waitForProcess and the
	 * file-appeared case.
	 */
	public static final long SLEEP_QUANT = 250;

	public static final String DATE_FORMAT = "yyyy.MM.dd";

	public static final String TIME_FORMAT = "HH:mm:ss";

	/**
	 * Epoch-zero timestamp returned by parseDateTime(s, format) when parsing fails, so callers
	 * test for it instead of catching an exception.
	 */
	public static final Timestamp EMPTY_DATE = new Timestamp(0);

	public static final String FS = File.separator;

	public static final int MAX_PWDLEN_LENGTH = 8;

	/**
	 * Negative result codes of run(cmdLine, fileToWait, output): -1 when the process could not be
	 * started, -2 when the watched file appeared.
	 */
	public static final int EXEC_RESULT_ERROR_ON_START = -1;
	public static final int EXEC_RESULT_FILE_APPEARED = -2;

	/**
	 * Single pattern used by both formatDateTime and the one-argument parseDateTime, so a value
	 * written by one reads back with the other at millisecond precision.
	 */
	protected static SimpleDateFormat m_SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	protected static DecimalFormat m_DF;

	static
	{
		// A fixed '.' decimal separator and no grouping make getDbNumber's text independent of the
		// default locale.
		DecimalFormatSymbols dfc = new DecimalFormatSymbols();
		dfc.setDecimalSeparator('.');
		m_DF = new DecimalFormat("", dfc);
		m_DF.setGroupingUsed(false);
	}

	public static String trimUpper(String s)
	{
		return s.trim().toUpperCase();
	}

	public static String trimLower(String s)
	{
		return s.trim().toLowerCase();
	}

	/**
	 * For a GxSqlException the SQL text is appended on its own line after the printed trace.
	 */
	public static String getExceptionStackTrace(Throwable e)
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		pw.flush();
		String s = sw.toString();
		if (e instanceof GxSqlException)
			s += "\n" + ((GxSqlException) e).getSql();
		return s;
	}

	public static boolean isEmpty(String s)
	{
		return s == null || s.length() == 0;
	}

	public static boolean notEmpty(String s)
	{
		return s != null && s.length() != 0;
	}

	public static Timestamp now()
	{
		return new Timestamp(System.currentTimeMillis());
	}

	public static String nowAsString()
	{
		return formatDateTime(now());
	}

	public static String nvl(String s)
	{
		return nvl(s, "");
	}

	public static String nvl(String s, String defValue)
	{
		return (s == null) ? defValue : s;
	}

	/**
	 * A null number becomes a Double zero, so callers get a Double even where non-null values are
	 * Integers.
	 */
	public static Number nvl(Number n)
	{
		return (n == null) ? new Double(0) : n;
	}

	/**
	 * Replaces each "%s" in turn with the next argument and stops when placeholders or arguments
	 * run out. For example, "%s-%s-%s" with {"a","b"} gives "a-b-%s": the third placeholder is
	 * copied unchanged by the final append. Extra arguments are ignored.
	 */
	public static String format(String s, String[] args)
	{
		StringBuffer sb = new StringBuffer(s.length() * 2);
		int i = 0;
		int pos;
		int prevPos = 0;
		for (pos = s.indexOf("%s"); (pos != -1) && (i < args.length); pos = s
				.indexOf("%s", prevPos), i++)
		{
			sb.append(s.substring(prevPos, pos));
			sb.append(args[i]);
			prevPos = pos + 2;
		}
		sb.append(s.substring(prevPos));
		return sb.toString();
	}

	/**
	 * The fixed-arity overloads below only wrap their arguments in an array for format(String,
	 * String[]).
	 */
	public static String format(String s, String arg1)
	{
		return format(s, new String[] { arg1 });
	}

	public static String format(String s, String arg1, String arg2)
	{
		return format(s, new String[] { arg1, arg2 });
	}

	public static String format(String s, String arg1, String arg2, String arg3)
	{
		return format(s, new String[] { arg1, arg2, arg3 });
	}

	public static String format(String s, String arg1, String arg2, String arg3, String arg4)
	{
		return format(s, new String[] { arg1, arg2, arg3, arg4 });
	}

	public static String format(String s, String arg1, String arg2, String arg3, String arg4,
			String arg5)
	{
		return format(s, new String[] { arg1, arg2, arg3, arg4, arg5 });
	}

	public static String format(String s, String arg1, String arg2, String arg3, String arg4,
			String arg5, String arg6)
	{
		return format(s, new String[] { arg1, arg2, arg3, arg4, arg5, arg6 });
	}

	public static String format(String s, String arg1, String arg2, String arg3, String arg4,
			String arg5, String arg6, String arg7)
	{
		return format(s, new String[] { arg1, arg2, arg3, arg4, arg5, arg6, arg7 });
	}

	public static String format(String s, String arg1, String arg2, String arg3, String arg4,
			String arg5, String arg6, String arg7, String arg8)
	{
		return format(s, new String[] { arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8 });
	}

	public static String format(String s, String arg1, String arg2, String arg3, String arg4,
			String arg5, String arg6, String arg7, String arg8, String arg9)
	{
		return format(s, new String[] { arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9 });
	}

	public static String format(String s, String arg1, String arg2, String arg3, String arg4,
			String arg5, String arg6, String arg7, String arg8, String arg9, String arg10)
	{
		return format(s, new String[] { arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, arg10 });
	}

	public static String format(String s, String arg1, String arg2, String arg3, String arg4,
			String arg5, String arg6, String arg7, String arg8, String arg9, String arg10,
			String arg11)
	{
		return format(s, new String[] { arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, arg10,
				arg11 });
	}

	public static String format(String s, String arg1, String arg2, String arg3, String arg4,
			String arg5, String arg6, String arg7, String arg8, String arg9, String arg10,
			String arg11, String arg12)
	{
		return format(s, new String[] { arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, arg10,
				arg11, arg12 });
	}

	public static String trimPrefix(String name, String prefix)
	{
		return (name.startsWith(prefix)) ? name.substring(prefix.length()) : name;
	}

	public static String trimSuffix(String name, String suffix)
	{
		return name.endsWith(suffix) ? name.substring(0, name.length() - suffix.length()) : name;
	}

	/**
	 * A count of zero or less gives "", which is what lets padLeft and padRight add nothing when
	 * the string is already long enough.
	 */
	public static String replicate(String s, int count)
	{
		if (count <= 0)
			return "";

		StringBuffer sb = new StringBuffer(s.length() * count);
		for (int i = 0; i < count; i++)
			sb.append(s);
		return sb.toString();
	}

	/**
	 * Each slot is compared by identity first and then with element.equals; a null array gives -1.
	 */
	public static int indexOf(Object[] array, Object element)
	{
		if (array == null)
			return -1;

		for (int i = 0; i < array.length; i++)
			if ((element == array[i]) || (element.equals(array[i])))
				return i;
		return -1;
	}

	public static int indexOf(int[] array, int element)
	{
		if (array == null)
			return -1;

		for (int i = 0; i < array.length; i++)
			if (element == array[i])
				return i;
		return -1;
	}

	public static String concat(String[] array)
	{
		StringBuffer sb = new StringBuffer(2048);
		for (int i = 0; i < array.length; i++)
			sb.append(array[i]);
		return sb.toString();
	}

	/**
	 * Lines are rejoined with "\n", so CRLF input comes back with LF only and the last line also
	 * gets a trailing "\n"; bytes are decoded in the platform charset.
	 */
	public static String getFileAsString(String fileName) throws Throwable
	{
		return getInputStreamAsString(new FileInputStream(fileName));
	}

	public static String getInputStreamAsString(InputStream stream) throws Throwable
	{
		StringBuffer sb = new StringBuffer(10 * 1024);
		BufferedReader br = new BufferedReader(new InputStreamReader(stream));
		try
		{
			while (br.ready())
			{
				String s = br.readLine();
				if (s != null)
				{
					sb.append(s);
					sb.append("\n");
				}
			}
		}
		finally
		{
			br.close();
		}

		return sb.toString();
	}

	/**
	 * Each line is read in the platform charset and stored without its terminator.
	 */
	public static ArrayList getFileAsStringList(String fileName) throws Throwable
	{
		ArrayList list = new ArrayList();
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName)));
		try
		{
			while (br.ready())
			{
				String s = br.readLine();
				if (s != null)
					list.add(s);
			}
		}
		finally
		{
			br.close();
		}
		return list;
	}

	public static int getFileRowCount(String fileName) throws Throwable
	{
		int rowCount = 0;
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName)));
		try
		{
			while (br.ready())
			{
				String s = br.readLine();
				if (s != null)
					rowCount++;
			}
		}
		finally
		{
			br.close();
		}
		return rowCount;
	}

	/**
	 * When s starts with a quote, returns the text up to the closing quote with each doubled quote
	 * collapsed to one, and stores that closing quote's index in tokenEndArr[0] (s.length() if
	 * none is found). For example, "a""b",c gives a"b and index 5. Unquoted input is returned as
	 * is, and tokenEndArr is left untouched.
	 */
	protected static String extractQuotedString(String s, int[] tokenEndArr)
	{
		if (!isEmpty(s) && s.charAt(0) == '\"')
		{
			int len = s.length();
			tokenEndArr[0] = len;
			StringBuffer sb = new StringBuffer(len);
			int curPos = 1;
			for (int nextQuotePos = s.indexOf('\"', curPos); nextQuotePos != -1; nextQuotePos = s
					.indexOf('\"', curPos))
			{
				sb.append(s.substring(curPos, nextQuotePos));
				curPos = nextQuotePos;
				if ((nextQuotePos + 1 != len) && (s.charAt(nextQuotePos + 1) == '\"'))
				{
					sb.append('\"');
					curPos += 2;
				}
				else
				{
					tokenEndArr[0] = nextQuotePos;
					break;
				}
			}
			return sb.toString();
		}
		else
			return s;
	}

	/**
	 * Splits the trimmed string on separator and trims each token; a token whose first non-blank
	 * character is a quote is read through extractQuotedString, so separators inside quotes stay
	 * in the value. Null or blank input gives an empty array. For example, a,"b,c",d gives [a,
	 * b,c, d], a,,b gives [a, "", b], and a trailing separator as in "a," adds no empty token.
	 */
	public static String[] decomposeWithSeparator(String str, String separator)
	{
		ArrayList arr = new ArrayList();
		String s = nvl(str).trim();
		if (isEmpty(s))
			return new String[0];

		int strLen = s.length();
		int sepLen = separator.length();
		// Starting one separator length before zero makes the first token begin at index 0.
		int prevSepIndex = -sepLen;
		while (prevSepIndex < strLen - 1)
		{
			int pos = prevSepIndex + sepLen;
			while ((pos < strLen) && (Character.isWhitespace(s.charAt(pos))))
				pos++;

			if (pos >= strLen)
				break;

			if (s.charAt(pos) == '\"')
			{
				int[] tokenEndArr = new int[1];
				String token = extractQuotedString(s.substring(pos), tokenEndArr);
				arr.add(token);
				// The index in s just past the closing quote: relative quote index plus one plus
				// the offset pos at which the quoted part began.
				int tokenEnd = tokenEndArr[0] + 1 + pos;
				// The quoted value ended the string, so the outer loop condition ends the scan.
				if (tokenEnd == strLen)
					prevSepIndex = strLen;
				else
				{
					prevSepIndex = s.indexOf(separator, tokenEnd);
					// A separator right after the closing quote becomes the new boundary;
					// otherwise the boundary is placed so the next pass starts scanning at
					// tokenEnd.
					if (prevSepIndex == tokenEnd)
						prevSepIndex = tokenEnd;
					else
						prevSepIndex = tokenEnd - sepLen;
				}
				continue;
			}

			int sepIndex = s.indexOf(separator, pos);
			if (sepIndex == -1)
			{
				// last token - skip trailing spaces
				arr.add(s.substring(prevSepIndex + sepLen).trim());
				break;
			}
			else
			{
				arr.add(s.substring(prevSepIndex + sepLen, sepIndex).trim());
				prevSepIndex = sepIndex;
			}
		}

		String[] result = new String[arr.size()];
		arr.toArray(result);
		return result;
	}

	/**
	 * Each token goes through parseInt(String), so a non-numeric token becomes 0 rather than
	 * failing.
	 */
	public static int[] decomposeIntsWithSeparator(String str, String separator)
	{
		String[] strings = decomposeWithSeparator(str, separator);
		int[] result = new int[strings.length];
		for (int i = 0; i < strings.length; i++)
		{
			result[i] = parseInt(strings[i]);
		}
		return result;
	}

	/**
	 * Values containing any character of separator, or a quote, are wrapped in quotes with inner
	 * quotes doubled, which is the form decomposeWithSeparator reads back. For example, {a, b,c,
	 * x"y} with "," gives a,"b,c","x""y". Control characters inside quoted values turn into
	 * spaces.
	 */
	public static String composeWithSeparator(String[] arr, String separator)
	{
		int len = arr.length;
		StringBuffer sb = new StringBuffer(len * 256);
		for (int i = 0; i < len; i++)
		{
			String s = arr[i];
			if (containsAny(s, separator + "\""))
				s = getQuotedString(s, "\"\"");
			sb.append(s);
			if (i != len - 1)
				sb.append(separator);
		}
		return sb.toString();
	}

	public static String makeCSV(String[] arr)
	{
		return composeWithSeparator(arr, ",");
	}

	public static String[] parseCSV(String csv)
	{
		return decomposeWithSeparator(csv, ",");
	}

	/**
	 * Sets the time to midnight in the default time zone, keeping the calendar date.
	 */
	public static Timestamp trunc(Timestamp value)
	{
		Calendar cal = new GregorianCalendar();
		cal.setTime(value);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return new Timestamp(cal.getTime().getTime());
	}

	/**
	 * Keeps the time of day, milliseconds included, and moves the date to 1 January 1970 in the
	 * default time zone.
	 */
	public static Timestamp timeOnly(Timestamp value)
	{
		Calendar cal = new GregorianCalendar();
		cal.setTime(value);
		cal.set(Calendar.YEAR, 1970);
		cal.set(Calendar.MONTH, 0);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		return new Timestamp(cal.getTime().getTime());
	}

	/**
	 * The value is trimmed before parsing; null, empty or unparseable text gives defValue.
	 */
	public static int parseInt(String s, int defValue)
	{
		if (isEmpty(s))
			return defValue;
		try
		{
			return Integer.parseInt(s.trim());
		}
		catch (NumberFormatException e)
		{
		}
		return defValue;
	}

	public static int parseInt(String s)
	{
		return parseInt(s, 0);
	}

	/**
	 * Unlike parseInt, there is no default: null or non-numeric text throws.
	 */
	public static float parseFloat(String s)
	{
		return Float.parseFloat(s.trim());
	}

	/**
	 * A new formatter is built for each call, and a ParseException gives EMPTY_DATE instead of
	 * propagating.
	 */
	public static Timestamp parseDateTime(String s, String format)
	{
		try
		{
			return new Timestamp(new SimpleDateFormat(format).parse(s).getTime());
		}
		catch (ParseException e)
		{
		}
		return EMPTY_DATE;
	}

	/**
	 * Parses only the m_SDF layout and lets ParseException reach the caller.
	 */
	public static Timestamp parseDateTime(String s) throws Throwable
	{
		return new Timestamp(m_SDF.parse(s).getTime());
	}

	/**
	 * The day count d is turned into milliseconds and rounded, then shifted by fixed year and hour
	 * amounts through a calendar in the default time zone.
	 */
	public static Timestamp convertComDate(double d)
	{
		Timestamp ts = new Timestamp(Math.round((d * 24 * 60 * 60 * 1000)));

		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(ts);

		// COM date - number of days since 01 Jan, 1900.
		// First parameter of Timestamp() - number of milliseconds since 01 Jan, 1970.
		cal.add(Calendar.YEAR, -70);
		cal.add(Calendar.HOUR, -26);
		return new Timestamp(cal.getTime().getTime());
	}

	/**
	 * Any non-null value must be a Number; anything else fails with a ClassCastException.
	 */
	public static int convertToInt(Object value, int defValue)
	{
		return (value != null) ? ((Number) value).intValue() : defValue;
	}

	public static double convertToDouble(Object value, double defValue)
	{
		return (value != null) ? ((Number) value).doubleValue() : defValue;
	}

	public static ArrayList arrayToList(Object[] arr)
	{
		int len = arr.length;
		ArrayList result = new ArrayList(len);
		for (int i = 0; i < len; i++)
			result.add(arr[i]);
		return result;
	}

	/**
	 * Row 0 holds the keys and row 1 the values, paired by index; row 1 must be at least as long
	 * as row 0, and a repeated key keeps the later value.
	 */
	public static HashMap arrayToMap(Object[][] arr)
	{
		HashMap result = new HashMap();
		for (int i = 0; i < arr[0].length; i++)
		{
			result.put(arr[0][i], arr[1][i]);
		}
		return result;
	}

	/**
	 * A missing key or a null value gives ""; a non-String value fails the cast.
	 */
	public static String getStringFromMap(Map map, Object key)
	{
		Object value = map.get(key);
		return ((value == null) ? "" : (String) value);
	}

	/**
	 * Wraps s in double quotes, turns every character below space (tab, CR, LF) into a space and
	 * replaces each quote with quoteReplacer. For example, a"b plus a newline, with "\"\"", gives
	 * "a""b ". netSend passes a backslash-quote replacer instead.
	 */
	protected static String getQuotedString(String s, String quoteReplacer)
	{
		int len = s.length();
		StringBuffer sb = new StringBuffer(len * 2);
		sb.append("\"");
		for (int i = 0; i < len; i++)
		{
			char c = s.charAt(i);
			if (c < ' ')
				sb.append(' ');
			else if (c == QUOTE_CHAR)
				sb.append(quoteReplacer);
			else
				sb.append(c);
		}

		sb.append("\"");
		return sb.toString();
	}

	/**
	 * target needs at least source.length - 1 slots; if it is longer, List.toArray sets the slot
	 * after the last element to null.
	 */
	public static void removeElementFromArray(Object[] source, int index, Object[] target)
	{
		ArrayList list = arrayToList(source);
		list.remove(index);
		list.toArray(target);
	}

	/**
	 * target needs at least source.length + 1 slots; a shorter one is left unfilled, because
	 * toArray then fills a new array that is not kept.
	 */
	public static void addElementToArray(Object[] source, Object element, Object[] target)
	{
		ArrayList list = arrayToList(source);
		list.add(element);
		list.toArray(target);
	}

	/**
	 * Literal, non-regex replacement, scanned left to right without overlap; before must be
	 * non-empty. For example, "aaa" with "aa" replaced by "b" gives "ba".
	 */
	public static String replaceAll(String s, String before, String after)
	{
		StringBuffer sb = new StringBuffer(s.length() * 2);

		int oldPos = 0;
		int pos = 0;
		while (true)
		{
			pos = s.indexOf(before, oldPos);
			if (pos == -1)
			{
				sb.append(s.substring(oldPos));
				break;
			}
			sb.append(s.substring(oldPos, pos));
			sb.append(after);
			oldPos = pos + before.length();
		}
		return sb.toString();
	}

	/**
	 * Pairs are applied in order, each on the previous result, so before {a,b} and after {b,c}
	 * turn "a" into "c".
	 */
	public static String replaceAll(String s, String[] before, String[] after)
	{
		String result = s;
		for (int i = 0; i < before.length; i++)
			result = replaceAll(result, before[i], after[i]);
		return result;
	}

	/**
	 * Every element of a1 equal to any element of a2 is removed, duplicates included; result is
	 * sized like the targets of removeElementFromArray.
	 */
	public static void arrayMinusArray(Object[] a1, Object[] a2, Object[] result)
	{
		ArrayList list1 = arrayToList(a1);
		ArrayList list2 = arrayToList(a2);
		list1.removeAll(list2);
		list1.toArray(result);
	}

	/**
	 * Keys and values must be Strings. Pairs come in HashMap iteration order, and makeCSV quotes
	 * any pair that contains a comma or a quote.
	 */
	public static String convertMapToString(HashMap map)
	{
		Set keySet = map.keySet();
		String[] pairs = new String[keySet.size()];
		Iterator it = keySet.iterator();
		int i = 0;
		while (it.hasNext())
		{
			String key = (String) it.next();
			String value = (String) map.get(key);
			pairs[i] = key + "=" + value;
			i++;
		}
		return makeCSV(pairs);
	}

	/**
	 * Each token is split at its first '=', so values may contain '='. For example, a=1,b=x=y,c
	 * gives a->1, b->x=y, c->"".
	 */
	public static HashMap convertStringToMap(String s)
	{
		HashMap result = new HashMap();
		String[] pairs = parseCSV(s);
		for (int i = 0; i < pairs.length; i++)
		{
			int k = pairs[i].indexOf('=');
			if (k == -1)
				result.put(pairs[i], "");
			else
				result.put(pairs[i].substring(0, k), pairs[i].substring(k + 1));
		}
		return result;
	}

	/**
	 * Null or empty s gives "" rather than add alone.
	 */
	public static String addIfNotEmpty(String s, String add)
	{
		return (isEmpty(s)) ? "" : s + add;
	}

	public static String addBeforeIfNotEmpty(String s, String add)
	{
		return (isEmpty(s)) ? "" : add + s;
	}

	/**
	 * Null becomes ""; if every character is in charsToTrim, the result is "".
	 */
	public static String ltrim(String s, String charsToTrim)
	{
		String result = nvl(s);
		for (int i = 0; i < result.length(); i++)
		{
			char c = result.charAt(i);
			if (charsToTrim.indexOf(c) == -1)
				return result.substring(i);
		}
		return "";
	}

	public static String rtrim(String s, String charsToTrim)
	{
		String result = nvl(s);
		for (int i = result.length() - 1; i >= 0; i--)
		{
			char c = result.charAt(i);
			if (charsToTrim.indexOf(c) == -1)
				return result.substring(0, i + 1);
		}
		return "";
	}

	public static String trim(String s, String charsToTrim)
	{
		return ltrim(rtrim(s, charsToTrim), charsToTrim);
	}

	public static String trimSpace(String s)
	{
		return trim(s, " \n\r\t");
	}

	/**
	 * An empty s gives true here, while containsAny gives false for it.
	 */
	public static boolean containsOnly(String s, String charset)
	{
		for (int i = 0; i < s.length(); i++)
		{
			if (charset.indexOf(s.charAt(i)) == -1)
				return false;
		}
		return true;
	}

	public static boolean containsAny(String s, String charset)
	{
		for (int i = 0; i < s.length(); i++)
		{
			if (charset.indexOf(s.charAt(i)) != -1)
				return true;
		}
		return false;
	}

	public static String normalizeName(String name)
	{
		return trimUpper(name);
	}

	/**
	 * Replaces each %NAME% with the map value stored under the upper-cased name. Text between two
	 * percent signs that contains a space is copied literally, and scanning resumes at the second
	 * percent, so that sign can still open a macro. For example, with DIR->/tmp, "%dir%/f 10%
	 * %DIR%" becomes "/tmp/f 10% /tmp". A name missing from the map is replaced by the text
	 * "null".
	 */
	public static String replaceMacros(String s, Map map)
	{
		String result = "";
		String rest = s;
		while (true)
		{
			int pos1 = rest.indexOf('%');
			if (pos1 != -1)
			{
				int pos2 = rest.indexOf('%', pos1 + 1);
				if (pos2 != -1)
				{
					String macro = rest.substring(pos1 + 1, pos2).toUpperCase();
					if (macro.indexOf(' ') != -1)
					{
						// this was not a macro but plain percent literal - copy as is
						// and continue search after the second percent
						result += rest.substring(0, pos2);
						rest = rest.substring(pos2);
					}
					else
					{
						String subst = (String) map.get(macro);
						result += rest.substring(0, pos1) + subst;
						rest = rest.substring(pos2 + 1);
					}
				}
				else
					break;
			}
			else
				break;
		}
		return result + rest;
	}

	/**
	 * Deleting first turns the append into an overwrite; the content ends with the platform line
	 * separator. Both writers are static synchronized and so share the class lock.
	 */
	public static synchronized void writeToFile(String fileName, String s) throws Throwable
	{
		new File(fileName).delete();
		appendToFile(fileName, s);
	}

	public static synchronized void appendToFile(String fileName, String s) throws Throwable
	{
		PrintWriter pw;
		pw = new PrintWriter(new FileOutputStream(fileName, true));
		try
		{
			pw.println(s);
		}
		finally
		{
			pw.close();
		}
	}

	public static String left(String s, int len)
	{
		return (s.length() < len) ? s : s.substring(0, len);
	}

	public static String right(String s, int len)
	{
		return (s.length() < len) ? s : s.substring(s.length() - len);
	}

	/**
	 * The last element of the cause chain, or null for a null input.
	 */
	public static Throwable getRootException(Throwable e)
	{
		ArrayList list = buildExceptionChain(e);
		return ((list.size() == 0) ? null : (Throwable) list.get(list.size() - 1));
	}

	public static ArrayList buildExceptionChain(Throwable e)
	{
		ArrayList list = new ArrayList();
		buildExceptionChain(e, list);
		return list;
	}

	/**
	 * Recurrent method.
	 * Please pay attention that different types of exceptions expose their cause differently.
	 */
	protected static void buildExceptionChain(Throwable e, ArrayList list)
	{
		if (e == null)
			return;

		// Only these three wrapper types are unwrapped; for any other exception its getCause() is
		// not followed and the chain ends there.
		Throwable e2 = null;
		if (e instanceof TargetError)
			e2 = ((TargetError) e).getTarget();
		else if (e instanceof GxEncapsulatedException)
			e2 = ((GxEncapsulatedException) e).getRootException();
		else if (e instanceof InvocationTargetException)
			e2 = ((InvocationTargetException) e).getTargetException();

		list.add(e);
		if (e2 != null)
			buildExceptionChain(e2, list);
	}

	/**
	 * A file whose byte length is at most maxLength comes back under its own name. Otherwise its
	 * whole text is read, the first or last maxLength - 1 characters are kept, and the name of a
	 * new temp file holding them is returned. Any value other than FILE_HEADER selects the tail.
	 */
	public static String getFilePart(String fileName, int headerOrTail, int maxLength)
			throws Throwable
	{
		File file = new File(fileName);
		if (file.length() <= maxLength)
			return fileName;

		String s = getFileAsString(fileName);
		if (headerOrTail == FILE_HEADER)
			s = left(s, maxLength - 1);
		else
			s = right(s, maxLength - 1);

		return writeStringToTextFile(s, "txt");
	}

	/**
	 * Creates a temp file with prefix "etl" and the given extension, marked for deletion when the
	 * JVM exits.
	 */
	public static String writeStringToTextFile(String s, String fileExt) throws Throwable
	{
		File file = File.createTempFile("etl", "." + fileExt);
		file.deleteOnExit();
		String fileName = file.getPath();
		writeStringToFile(s, fileName);
		return fileName;
	}

	/**
	 * Overwrites the file in the platform charset with no trailing line separator.
	 */
	public static void writeStringToFile(String s, String fileName) throws Throwable
	{
		PrintWriter pw = new PrintWriter(new FileOutputStream(fileName));
		try
		{
			pw.print(s);
		}
		finally
		{
			pw.close();
		}
	}

	public static String getDbNumber(double value)
	{
		return m_DF.format(value);
	}

	/**
	 * Besides letters, digits, '$', '_' and '.', quotes, brackets, parentheses and '#' also count,
	 * so a qualified or quoted name such as [dbo].[T1] scans as one run.
	 */
	public static boolean isSqlIdentifierChar(char c)
	{
		return ((c >= 'A') && (c <= 'Z')) || ((c >= 'a') && (c <= 'z')) || ((c >= '0') && (c <= '9'))
				|| (c == '$') || (c == '.') || (c == '_') || (c == '\"') || (c == '#') || (c == '[')
				|| (c == ']') || (c == '(') || (c == ')');
	}

	public static Object eval(String expr) throws Throwable
	{
		return GxEtlRunner.eval(expr);
	}

	/**
	 * Wraps script as the body of a function __f of the given type and calls it, so script may use
	 * return. For example, "return 1;" with "int" becomes int __f() { return 1; } followed by
	 * return __f(); The newline keeps a trailing // comment in script from hiding the closing
	 * brace.
	 */
	public static Object evalFunction(String script, String expectedType) throws Throwable
	{
		String expr = expectedType + " __f() { " + script + "\n}; return __f();";
		return eval(expr);
	}

	public static boolean evalBinaryFunction(String script) throws Throwable
	{
		Object result = eval(script);
		return convertNumberToBoolean(result, "Function returns ");
	}

	/**
	 * A Number counts as true only when intValue() is 1, so 1.9 gives true and 0.5 or 2 give
	 * false; a non-Number, a Boolean included, throws GxException naming its class.
	 */
	public static boolean convertNumberToBoolean(Object value, String valueName) throws Throwable
	{
		if (value instanceof Number)
			return (((Number) value).intValue() == 1);
		else
		{
			String s = format("%s %s instead of 1 or 0", valueName, (value == null) ? "null"
					: getPureClassName(value.getClass()));
			throw new GxException(s);
		}
	}

	/**
	 * Runs the script for its effects and drops the result.
	 */
	public static void interpret(String script) throws Throwable
	{
		eval(script);
	}

	public static void parseScript(String script) throws Throwable
	{
		GxEtlRunner.parseScript(script);
	}

	/**
	 * Runtime.exec(String) splits the command line on whitespace.
	 */
	public static Process exec(String cmdLine) throws Throwable
	{
		return Runtime.getRuntime().exec(cmdLine);
	}

	/**
	 * Echoes the child's stdout and stderr to System.out character by character and returns the
	 * exit code. Pending output is drained before each exitValue check. exitValue throws
	 * IllegalThreadStateException while the child runs; that is caught, and the loop sleeps
	 * SLEEP_QUANT and tries again.
	 */
	public static int run(String cmdLine) throws Throwable
	{
		Process process = exec(cmdLine);
		// Read in the platform's charset, the one the programs it starts write in.
		InputStreamReader in = new InputStreamReader(process.getInputStream());
		InputStreamReader err = new InputStreamReader(process.getErrorStream());
		while (true)
		{
			try
			{
				while (in.ready() || err.ready())
				{
					// Stdout is preferred whenever both streams have data ready.
					int c = in.ready() ? in.read() : err.read();
					System.out.print(new Character((char) c));
				}
				int exitValue = process.exitValue();
				in.close();
				err.close();
				process.getOutputStream().close();
				return exitValue;
			}
			catch (IllegalThreadStateException e)
			{
				// process still running
				sleep(SLEEP_QUANT);
			}
		}
	}

	/**
	 * Returns the exit code, EXEC_RESULT_ERROR_ON_START with the exception message appended to
	 * output if the start failed, or EXEC_RESULT_FILE_APPEARED once fileToWait exists.
	 */
	public static int run(String cmdLine, String fileToWait, StringBuffer output) throws Throwable
	{
		Process process = startProcess(cmdLine, fileToWait, output);
		if (process != null)
			return waitForProcess(process, fileToWait, output);
		else
			return EXEC_RESULT_ERROR_ON_START;
	}

	public static Process startProcess(String cmdLine, String fileToWait, StringBuffer output)
			throws Throwable
	{
		// Deleting the watched file first means only a file created after the start can end the
		// wait early.
		File file = notEmpty(fileToWait) ? new File(fileToWait) : null;
		if (file != null)
			file.delete();

		try
		{
			return Runtime.getRuntime().exec(cmdLine);
		}
		catch (Throwable e)
		{
			output.append(e.getMessage());
			return null;
		}
	}

	/**
	 * Polls like run(String), also copying all output into the caller's buffer. The wait ends
	 * either when the process exits or when fileToWait appears; in the second case the running
	 * process is left alone and EXEC_RESULT_FILE_APPEARED is returned.
	 */
	public static int waitForProcess(Process process, String fileToWait, StringBuffer output)
			throws Throwable
	{
		int exitCode = EXEC_RESULT_FILE_APPEARED;
		File file = notEmpty(fileToWait) ? new File(fileToWait) : null;
		// Read in the platform's charset, the one the programs it starts write in.
		InputStreamReader in = new InputStreamReader(process.getInputStream());
		InputStreamReader err = new InputStreamReader(process.getErrorStream());
		loop: while (true)
		{
			try
			{
				while (in.ready() || err.ready())
				{
					int i;
					Character c;
					if (in.ready())
					{
						i = in.read();
						c = new Character((char) i);
						output.append(c);
					}
					else
					{
						i = err.read();
						c = new Character((char) i);
						output.append(c);
					}
					System.out.print(c);
				}

				exitCode = process.exitValue();
				if ((file != null) && (file.exists()))
				{
					// make sure EXEC_RESULT_FILE_APPEARED does not conflict
					// with possible real retcode of a real process
					exitCode = EXEC_RESULT_FILE_APPEARED;
					sleep(SLEEP_QUANT);
				}
				break loop;
			}
			catch (IllegalThreadStateException e)
			{
				// The process is still running but has produced the file; after one more pause the
				// method returns without waiting for it.
				if ((file != null) && (file.exists()))
				{
					exitCode = EXEC_RESULT_FILE_APPEARED;
					sleep(SLEEP_QUANT);
					break loop;
				}
				sleep(SLEEP_QUANT);
			}
		}

		return exitCode;
	}

	/**
	 * The message is quoted with its quotes backslash-escaped and run through run(String), which
	 * echoes the command's output.
	 */
	public static void netSend(String recipient, String message) throws Throwable
	{
		String s = getQuotedString(message, "\\\"");
		run(format("NET SEND %s %s", recipient, s));
	}

	/**
	 * Null gives "", a Number goes through getDbNumber and a Date (Timestamp included) through
	 * m_SDF. Any other value uses toString and is quoted with doubled quotes only when it contains
	 * separator; a quote without a separator leaves the value unquoted.
	 */
	public static String getDbColumnValue(Object value, String separator) throws Throwable
	{
		if (value == null)
			return "";
		else if (value instanceof Number)
			return getDbNumber(((Number) value).doubleValue());
		else if (value instanceof Date)
			return formatDateTime((Date) value);
		else
		{
			String s = value.toString();
			if ((!isEmpty(separator)) && (s.indexOf(separator) != -1))
				return getQuotedString(s, "\"\"");
			else
				return s;
		}
	}

	public static String formatDateTime(Date dateTime)
	{
		return m_SDF.format(dateTime);
	}

	/**
	 * Everything from the last '.' is replaced, or ext is appended when there is none. For
	 * example, "a.b.txt" with "csv" gives "a.b.csv", and "readme" gives "readme.csv".
	 */
	public static String changeFileExt(String fileName, String ext)
	{
		int i = fileName.lastIndexOf('.');
		String name = (i == -1) ? fileName : fileName.substring(0, i);
		return name + "." + ext;
	}

	/**
	 * The code is narrowed to a 16-bit char before being wrapped.
	 */
	public static String chr(int code)
	{
		StringBuffer sb = new StringBuffer();
		sb.append(new char[] { (char) code });
		return sb.toString();
	}

	/**
	 * Returns a new reversed list; the input is not modified.
	 */
	public static ArrayList revert(ArrayList list)
	{
		ArrayList result = new ArrayList();
		for (int i = list.size() - 1; i >= 0; i--)
			result.add(list.get(i));
		return result;
	}

	/**
	 * Compares the toString() forms of the elements and obj, ignoring case; obj must be non-null.
	 */
	public static int indexOfIgnoreCase(ArrayList list, Object obj)
	{
		for (int i = 0; i < list.size(); i++)
			if (list.get(i).toString().equalsIgnoreCase(obj.toString()))
				return i;
		return -1;
	}

	/**
	 * Tries the file system first, then the app jar entry "resource/" + fileName, then the plain
	 * entry name. If all three fail, the original FileNotFoundException is rethrown, so this never
	 * returns null.
	 */
	public static InputStream getFileOrResource(String fileName) throws Throwable
	{
		try
		{
			return new FileInputStream(fileName);
		}
		catch (FileNotFoundException e)
		{
			byte[] contents = getFileFromAppJar("resource/" + fileName);
			if (contents == null)
				contents = getFileFromAppJar(fileName);
			if (contents != null)
				return new ByteArrayInputStream(contents);
			else
				throw e;
		}
	}

	public static String getFileOrResourceAsString(String fileName) throws Throwable
	{
		InputStream stream = getFileOrResource(fileName);
		if (stream != null)
		{
			return getInputStreamAsString(stream);
		}
		else
		{
			throw new FileNotFoundException(format("File %s exists neither as a file nor as a resource", fileName));
		}
	}

	/**
	 * Scans jar entries in order for an exact, case-sensitive name match with '/' separators, and
	 * returns null when there is none. getAppLocation gives "" when the classes are not loaded
	 * from a jar, and opening that path throws.
	 */
	public static byte[] getFileFromAppJar(String fileName) throws Throwable
	{
		byte[] buffer = null;
		String jarFileName = getAppLocation();
		ZipInputStream zip = new ZipInputStream(new FileInputStream(jarFileName));
		ZipEntry zipEntry = zip.getNextEntry();
		while (zipEntry != null)
		{
			String name = zipEntry.getName();
			if (fileName.equals(name))
			{
				// an entry of unknown size (-1) is read to its end at once, the loop then reads nothing
				buffer = zipEntry.getSize() < 0 ? zip.readAllBytes() : new byte[(int) zipEntry.getSize()];
				// a single read may return only part of the entry
				int readCount = 0;
				while (readCount < buffer.length)
				{
					int n = zip.read(buffer, readCount, buffer.length - readCount);
					if (n == -1)
						break;
					readCount += n;
				}
				break;
			}
			zip.closeEntry();
			zipEntry = zip.getNextEntry();
		}
		zip.close();
		return buffer;
	}

	/**
	 * XOR with a repeating key is its own inverse, so the same call both encrypts and decrypts.
	 * For example, password "ab" gives key characters 'a' and 'c'. password must be non-empty
	 * whenever s is, or i % pwdLen divides by zero.
	 */
	protected static String encryptOrDecrypt(String s, String password)
	{
		// shift each password character by its position modulo 17
		int i;
		int pwdLen = password.length();
		char[] realPassword = new char[pwdLen];
		for (i = 0; i < pwdLen; i++)
			realPassword[i] = (char) (password.charAt(i) + (i % 17));

		StringBuffer sb = new StringBuffer(s.length());
		for (i = 0; i < s.length(); i++)
		{
			char c = (char) (s.charAt(i) ^ realPassword[i % pwdLen]);
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Output is hex(data) + hex(password) + hex(8-digit zero-padded length of the hex password).
	 * For example, password "ab" is 8 hex characters, so "00000008" is appended as 32 hex
	 * characters.
	 */
	public static String encryptWithEmbeddedPassword(String s, String password)
	{
		String encrypted = encrypt(s, password);
		String passwordEncrypted = encodeToHex(password);
		String passwordLen = encodeToHex(padLeft(passwordEncrypted.length() + "", 8, '0'));
		return encrypted + passwordEncrypted + passwordLen;
	}

	/**
	 * Each result character becomes four hex digits, so the output is four times the length of s.
	 */
	public static String encrypt(String s, String password)
	{
		String encrypted = encryptOrDecrypt(s, password);
		String hex = encodeToHex(encrypted);
		return hex;
	}

	public static String decrypt(String s, String password)
	{
		String binary = decodeFromHex(s);
		String decrypted = encryptOrDecrypt(binary, password);
		return decrypted;
	}

	// layout: hex data, hex password, hex-encoded zero-padded password length (32 chars)
	public static String decrypt(String s)
	{
		int passwordLen = Integer.parseInt(decodeFromHex(s.substring(s.length() - 16)));
		String password = decodeFromHex(s.substring(s.length() - 32 - passwordLen, s.length() - 32));
		String data = s.substring(0, s.length() - 32 - passwordLen);
		return decrypt(data, password);
	}

	/**
	 * Each char becomes four upper-case hex digits, high nibble first: 'A' gives "0041".
	 */
	public static String encodeToHex(String s)
	{
		StringBuffer sb = new StringBuffer(s.length() * 4);
		for (int i = 0; i < s.length(); i++)
		{
			int c = s.charAt(i);
			int divider = 0x1000;
			for (int j = 0; j < 4; j++)
			{
				char h = (char) (c / divider);
				sb.append((char) (h + ((h < 10) ? '0' : ('A' - 10))));
				c %= divider;
				divider >>= 4;
			}
		}
		return sb.toString();
	}

	/**
	 * Reads groups of four hex digits back into chars ("0041" gives "A"); only digits and
	 * upper-case A-F decode correctly, and a trailing partial group is dropped.
	 */
	public static String decodeFromHex(String s)
	{
		StringBuffer sb = new StringBuffer(s.length() / 4);
		int i = 0x1000;
		int code = 0;
		for (int j = 0; j < s.length(); j++)
		{
			char c = s.charAt(j);
			int value = c - (Character.isDigit(c) ? '0' : ('A' - 10));
			code += value * i;
			if (i == 1)
			{
				sb.append((char) code);
				code = 0;
				i = 0x1000;
			}
			else
				i >>= 4;
		}

		return sb.toString();
	}

	/**
	 * GxException and SQLException messages are shown bare; others get a class name prefix, as in
	 * "NullPointerException: null".
	 */
	public static String getExceptionDescription(Throwable e)
	{
		String className = "";
		if (!(e instanceof GxException) && !(e instanceof SQLException))
			className = getPureClassName(e.getClass()) + ": ";
		return className + e.getMessage();
	}

	/**
	 * Class.toString() yields "class a.b.C", so the text after the last dot is "C"; a nested class
	 * keeps its "Outer$Inner" form.
	 */
	public static String getPureClassName(Class klass)
	{
		String className = klass.toString();
		int pos = className.lastIndexOf('.');
		className = (pos != -1) ? className.substring(pos + 1) : className;
		return className;
	}

	public static int getWeekDay(Date date)
	{
		Calendar cal = new GregorianCalendar();
		cal.setTime(date);
		// Calendar numbering: SUNDAY is 1 and SATURDAY is 7.
		return cal.get(Calendar.DAY_OF_WEEK);
	}

	public static int getMonthDate(Date date)
	{
		Calendar cal = new GregorianCalendar();
		cal.setTime(date);
		return cal.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Returns true, when the day under investigation is the last day of month.
	 */
	public static boolean isLastMonthDate(Date date)
	{
		Calendar cal = new GregorianCalendar();
		cal.setTime(date);
		// Going to day 1 before adding a month avoids clamping: Jan 31 plus one month would become
		// Feb 28. Jan 31 10:00 goes to Jan 1, then Feb 1, then Jan 31 10:00, which matches.
		// Because the time of day is kept, any instant on the last day matches.
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.add(Calendar.MONTH, 1);
		cal.add(Calendar.DAY_OF_MONTH, -1);
		return cal.getTime().equals(date);
	}

	/**
	 * Returns 1 for the first mentioning of this day of week in the month,
	 * 2 for the second, 3 for the third and so on.
	 */
	public static int getWeekDayNoInMonth(Date date)
	{
		int monthDate = getMonthDate(date);
		// Days 1-7 give 1 and days 8-14 give 2; day 15 gives ceil(15/7.0) = 3.
		return (int) Math.ceil(monthDate / 7.0);
	}

	/**
	 * Returns true, when the day under investigation is the last one of this kind in the current month.
	 */
	public static boolean isLastWeekDayInMonth(Date date)
	{
		Calendar cal = new GregorianCalendar();
		cal.setTime(date);
		Calendar cal2 = new GregorianCalendar();
		cal2.setTime(date);
		cal2.add(Calendar.DAY_OF_MONTH, 7);
		// True when the same weekday a week later falls in another month: Jan 25 plus 7 is Feb 1,
		// so true; Jan 24 plus 7 is Jan 31, so false.
		return cal.get(Calendar.MONTH) != cal2.get(Calendar.MONTH);
	}

	public static String appendToEnd(String s, String suffixToAdd)
	{
		return s + (s.endsWith(suffixToAdd) ? "" : suffixToAdd);
	}

	public static void createFolder(String folderName) throws Throwable
	{
		String folder = new File(folderName).getCanonicalPath();
		int sepPos;
		// Skips the root prefix: 1 for "/", 2 for a "\\" share, 3 for a drive such as "C:\";
		// otherwise 0.
		int start = folder.startsWith("/") ? 1 : folder.startsWith("\\\\") ? 2 : (folder.length() >= 2)
				&& (folder.charAt(1) == ':') ? 3 : 0;
		// Creates each ancestor in turn; for "/a/b" it makes "/a", then "/a/b". The results of
		// mkdir are not checked.
		while (start < folder.length() - 1)
		{
			sepPos = folder.indexOf(FS, start);
			String parentFolder = (sepPos != -1) ? folder.substring(0, sepPos) : folder;
			File dir = new File(parentFolder);
			if (!dir.exists())
				dir.mkdir();
			if (sepPos == -1)
				break;
			start = sepPos + 1;
		}
	}

	public static URL getClassLocation(Class cls)
	{
		// Try to find 'cls' name within it's protection domain or, if not 
		// found, the 'current' classloader resources.

		if (cls == null)
			throw new IllegalArgumentException("null input: cls");

		URL result = null;
		final String clsAsResource = cls.getName().replace('.', '/') + ".class";

		// Try to find 'cls' within its protection domain:
		ProtectionDomain pd = cls.getProtectionDomain();
		if (pd != null)
		{
			CodeSource cs = pd.getCodeSource();
			if (cs != null)
				result = cs.getLocation();

			if (result != null)
			{
				// Convert a code source location into a full class file location
				// for some common cases:
				if ("file".equals(result.getProtocol()))
				{
					try
					{
						// A jar or zip location is kept as the archive URL; a directory location
						// is resolved to the .class file inside it.
						if (result.toExternalForm().endsWith(".jar")
								|| result.toExternalForm().endsWith(".zip"))
							result = new URL(result.toExternalForm());
						else if (new File(result.getFile()).isDirectory())
							result = new URL(result, clsAsResource);
					}
					catch (MalformedURLException ignore)
					{
					}
				}
			}
		}

		if (result == null)
		{
			// Try to find 'cls' within the 'current' classloader resources.
			ClassLoader clsLoader = cls.getClassLoader();
			result = (clsLoader != null) ? clsLoader.getResource(clsAsResource) : ClassLoader
					.getSystemResource(clsAsResource);
		}

		return result;
	}

	/**
	 * Path of the jar holding this class, with "%20" turned back into spaces (other escapes stay),
	 * or "" when the class is not loaded from a .jar file, checked case-insensitively.
	 */
	public static String getAppLocation()
	{
		URL url = getClassLocation(GxUtils.class);
		String appLocation = url.getPath();
		appLocation = replaceAll(appLocation, "%20", " ");
		return appLocation.toUpperCase().endsWith(".JAR") ? appLocation : "";
	}

	/**
	 * Opens and immediately closes a TCP connection; an unreachable host or port surfaces as an
	 * exception.
	 */
	public static void ping(String host, int port) throws Throwable
	{
		new Socket(host, port).close();
	}

	/**
	 * Appends the app jar, quoted if it contains a space, to the java.class.path property; nothing
	 * happens outside a jar.
	 */
	public static void addAppJarToClassPath()
	{
		String appPath = getAppLocation();
		if (isEmpty(appPath))
			return;
		if (appPath.indexOf(" ") != -1)
			appPath = getQuotedFile(appPath);

		String classPath = System.getProperty("java.class.path");
		System.setProperty("java.class.path", classPath + File.pathSeparator + appPath);
	}

	/**
	 * Prepends the jar's folder with a trailing separator to java.library.path.
	 */
	public static void addAppDirToLibPath()
	{
		String appPath = getAppLocation();
		if (isEmpty(appPath))
			return;

		File appFile = new File(appPath);
		String appDir = appFile.getParent();

		if (appDir.indexOf(" ") != -1)
			appDir = getQuotedFile(appDir);

		String libPath = System.getProperty("java.library.path");
		System.setProperty("java.library.path", appDir + File.separator + File.pathSeparator
				+ libPath);
	}

	public static String getJavaExecutablePath()
	{
		return System.getProperty("java.home") + FS + "bin" + FS + "java";
	}

	/**
	 * Surrounding quotes are stripped and case is ignored before the suffix checks.
	 */
	public static boolean isEtlOrCmdFile(String fileName)
	{
		String s = trim(fileName.toLowerCase(), "\"");
		return (s.endsWith(".etl") || s.endsWith(".etlx") || s.endsWith(".etl.cmd")
				|| s.endsWith(".etlx.cmd") || s.endsWith(".etl.sh") || s.endsWith(".etlx.sh"));
	}

	public static boolean isEtlFile(String fileName)
	{
		String s = trim(fileName.toLowerCase(), "\"");
		return (s.endsWith(".etl") || s.endsWith(".etlx"));
	}

	/**
	 * An interrupt is swallowed, so the polling loops that call this keep going.
	 */
	public static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException ignore)
		{
		}
	}

	/**
	 * GxSecurityManager is installed only for the reflective access, and the previous manager is
	 * restored in finally even on failure. Only fields declared by obj's own class are found, not
	 * inherited ones.
	 */
	public static Object getPrivateFieldValue(Object obj, String fieldName) throws Throwable
	{
		SecurityManager oldSecurityManager = System.getSecurityManager();
		System.setSecurityManager(new GxSecurityManager());
		try
		{
			Field field = obj.getClass().getDeclaredField(fieldName);
			field.setAccessible(true);
			return field.get(obj);
		}
		finally
		{
			System.setSecurityManager(oldSecurityManager);
		}
	}

	/**
	 * Never truncates: a longer s is returned as is. For example, padLeft("42", 5, '0') gives
	 * "00042".
	 */
	public static String padLeft(String s, int len, char paddingChar)
	{
		return replicate("" + paddingChar, len - s.length()) + s;
	}

	public static String padRight(String s, int len, char paddingChar)
	{
		return s + replicate("" + paddingChar, len - s.length());
	}

	public static String newGuid()
	{
		return new UID().toString();
	}

	public static Logger logger()
	{
		return Logger.getLogger(GxUtils.class.getName());
	}

	// Windows: kill descendants through the native process handle;
	// UNIX: find descendants in "ps -ef" output and kill them
	public static void destroyProcessTree(Process process)
	{
		// The operating system is inferred from File.separator.
		if ("\\".equals(GxUtils.FS))
		{
			try
			{
				long pid = process.pid();
				System.out.println("Killing tree of process " + pid);
				new GxNative().killOffsprings(pid);
			}
			catch (Throwable e)
			{
				logger().error("Error during killing process tree", e);
			}
		}
		else if ("/".equals(GxUtils.FS))
		{
			try
			{
				int pid = (int) process.pid();
				StringBuffer output = new StringBuffer();
				// Passing null as the file to wait for means run waits for ps to exit and collects
				// all its output.
				run("ps -ef", null, output);
				String[] processes = decomposeWithSeparator(output.toString(), "\n");
				ArrayList childList = new ArrayList();
				enumChildProcesses(processes, pid, childList);

				// Children are collected parent first, so walking the list backwards kills
				// descendants before their parents.
				for (int i = childList.size() - 1; i >= 0; i--)
				{
					int childPid = ((Integer) childList.get(i)).intValue();
					System.out.println(childPid);
					exec("kill -9 " + childPid);
				}
			}
			catch (Throwable e)
			{
				logger().error("Error during killing process tree", e);
			}
		}
		// The direct child is destroyed on every path, including after an error in the tree walk.
		process.destroy();
	}

	/**
	 * Row 0 is skipped as the header. Fields 1 and 2 are read as PID and parent PID, with
	 * unparseable text giving -1. Each match is added and then searched depth-first for its own
	 * children.
	 */
	protected static void enumChildProcesses(String[] processes, int pid, ArrayList childList)
	{
		for (int i = 1; i < processes.length; i++)
		{
			String[] parts = decomposeWithSeparator(processes[i], " ");
			int ownPid = parseInt(parts[1], -1);
			int parentPid = parseInt(parts[2], -1);
			if (parentPid == pid)
			{
				childList.add(new Integer(ownPid));
				enumChildProcesses(processes, ownPid, childList);
			}
		}
	}

	/**
	 * Falls back to printing on stdout when the file cannot be written.
	 */
	public static void writeErrorDump(String error, String fileName)
	{
		try
		{
			writeStringToFile(error, fileName);
		}
		catch (Throwable e)
		{
			System.out.println(error);
		}
	}

	/**
	 * Each entry is read fully into memory, checked by getZipEntryPath to stay under folder, and
	 * then written. Entries ending in "/" become folders.
	 */
	public static void unpackZip(String fileName, String folder, IxCommonLogger logger)
			throws Throwable
	{
		String rootFolder = folder + (folder.endsWith(FS) || folder.endsWith("/") ? "" : FS);
		byte[] buffer = null;
		ZipInputStream zip = new ZipInputStream(new FileInputStream(fileName));
		ZipEntry zipEntry = zip.getNextEntry();
		while (zipEntry != null)
		{
			//for each entry to be extracted
			String name = zipEntry.getName();
			if (logger != null)
				logger.log("Creating " + name);
			// an entry of unknown size (-1) is read to its end at once, the loop then reads nothing
			buffer = zipEntry.getSize() < 0 ? zip.readAllBytes() : new byte[(int) zipEntry.getSize()];
			// a single read may return only part of the entry
			int readCount = 0;
			while (readCount < buffer.length)
			{
				int n = zip.read(buffer, readCount, buffer.length - readCount);
				if (n == -1)
					break;
				readCount += n;
			}
			String entryPath = getZipEntryPath(rootFolder, name);
			// an archive need not list the folders of its files
			createFolder(new File(entryPath).getParent());
			if (name.endsWith("/"))
				createFolder(entryPath);
			else
				createFile(entryPath, buffer);

			zip.closeEntry();
			zipEntry = zip.getNextEntry();
		}
		zip.close();
	}

	/**
	 * Both paths are made canonical, so ".." segments and links are resolved: entry "../x" under
	 * "/out/" resolves to "/x" and is refused. Comparing against the root plus a separator keeps
	 * "/outside" from passing as a child of "/out".
	 */
	private static String getZipEntryPath(String rootFolder, String name) throws Throwable
	{
		String entryPath = rootFolder + name;
		String rootPath = new File(rootFolder).getCanonicalPath();
		String targetPath = new File(entryPath).getCanonicalPath();
		String rootPrefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
		if (!targetPath.equals(rootPath) && !targetPath.startsWith(rootPrefix))
			throw new GxException(format("Zip entry %s lies outside of folder %s", name, rootFolder));
		return entryPath;
	}

	public static void createFile(String fileName, byte[] contents) throws Throwable
	{
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(fileName), 4096);
		try
		{
			bos.write(contents);
		}
		finally
		{
			bos.close();
		}
	}

	/**
	 * Deletes the file entries listed in the archive, then removes folders bottom-up; File.delete
	 * fails on a non-empty folder, so folders still holding other files remain.
	 */
	public static void deleteFilesUnpackedFromZip(String fileName, String folder, IxCommonLogger logger)
			throws Throwable
	{
		String rootFolder = folder + (folder.endsWith(FS) || folder.endsWith("/") ? "" : FS);
		ZipInputStream zip = new ZipInputStream(new FileInputStream(fileName));
		ZipEntry zipEntry = zip.getNextEntry();
		while (zipEntry != null)
		{
			String name = zipEntry.getName();
			if (logger != null)
				logger.log("Deleting " + name);
			if (!name.endsWith("/"))
			{
				new File(getZipEntryPath(rootFolder, name)).delete();
			}
			zip.closeEntry();
			zipEntry = zip.getNextEntry();
		}
		zip.close();
		deleteFolderWithEmptySubfolders(rootFolder, logger);
	}

	/**
	 * Subfolders are handled before the folder itself; folderName must be an existing directory,
	 * since listFiles gives null otherwise.
	 */
	public static void deleteFolderWithEmptySubfolders(String folderName, IxCommonLogger logger) throws Throwable
	{
		File folder = new File(folderName);
		if (logger != null)
			logger.log("Deleting " + folderName);
		File[] files = folder.listFiles();
		for (int i = 0; i < files.length; i++)
		{
			if (files[i].isDirectory())
			{
				deleteFolderWithEmptySubfolders(files[i].getCanonicalPath(), logger);
			}
		}
		folder.delete();
	}

	/**
	 * For each library path entry, looks in that entry's parent under jdbc/lib for classes12.jar,
	 * then classes12.zip, and returns the first match or "".
	 */
	public static String findOracleJdbcDriver()
	{
		String path = System.getProperty("java.library.path");
		String[] pathParts = decomposeWithSeparator(path, File.pathSeparator);
		for (int i = 0; i < pathParts.length; i++)
		{
			String driverFolderName = new File(pathParts[i]).getParent() + FS + "jdbc" + FS + "lib"
					+ FS;
			String driverName = driverFolderName + "classes12.jar";
			if (new File(driverName).exists())
				return driverName;
			driverName = driverFolderName + "classes12.zip";
			if (new File(driverName).exists())
				return driverName;
		}
		return "";
	}

	/**
	 * Quotes only a name that contains a space and neither starts nor ends with a quote.
	 */
	public static String getQuotedFile(String fileName)
	{
		return ((fileName.indexOf(' ') != -1) && !fileName.startsWith("\"") && !fileName
				.endsWith("\"")) ? getQuotedString(fileName, "\"\"") : fileName;
	}

	/**
	 * A bare LF becomes CRLF, while an existing CRLF and a lone CR stay as they are: "a\nb\r\nc"
	 * gives "a\r\nb\r\nc".
	 */
	public static String normalizeCrLf(String s)
	{
		// quick check if processing is required
		if (s.indexOf('\n') == -1)
			return s;

		int len = s.length();
		StringBuffer sb = new StringBuffer(len * 2);
		for (int i = 0; i < len; i++)
		{
			char c = s.charAt(i);
			if (((i != 0) && (s.charAt(i - 1) == '\r')) || (c != '\n'))
			{
				sb.append(c);
			}
			else
			{
				sb.append("\r\n");
			}
		}
		return sb.toString();
	}

	public static String encodeCrLf(String s)
	{
		// this is not fully reliable, but this is the way it is
		return s.replace('\n', '\u9998').replace('\r', '\u9999');
	}

	/**
	 * Inside a jar, the file is resolved two folders above the jar's folder; /opt/app/lib/x.jar
	 * gives /opt/app/lib/../../name. Otherwise the name is returned unchanged.
	 */
	public static String getFullConfigFile(String fileName)
	{
		String configFile = fileName;
		String appPath = getAppLocation();
		if (notEmpty(appPath))
		{
			configFile = new File(appPath).getParent() + FS + ".." + FS + ".." + FS + fileName;
		}
		return configFile;
	}
}
