/*
 * Finds named bind parameters written as :name in SQL text and substitutes values for them,
 * skipping comments, quoted strings and quoted identifiers. Both public methods run the same state
 * machine: getStateRow classifies each character, m_States gives the next state, and state 9 marks
 * a character inside a parameter name. getList collects distinct upper-cased names.
 * replaceWithValues rewrites each :name with its value as soon as the name ends.
 */
package com.selteria.etl.util;

import java.util.ArrayList;
import java.util.HashMap;

public class GxSqlParams
	{
	public static String[] getList(String sql)
		{
		int len = sql.length();
		StringBuffer sb = new StringBuffer(len);
		ArrayList list = new ArrayList();
		int state = 0;
    	char c;
    	for (int i = 0; i < len; ++i)
    		{
    		c = sql.charAt(i);
    		// Example: in "a = :id", the ':' moves the state from 0 to 8, and 'i' and 'd' move it
    		// to 9, so "id" is collected. The end-of-text flush then adds it as "ID".
    		state = m_States[getStateRow(c)][state];
    		if (state == 9)
    			{
    			sb.append(c);
    			}
    		else
    			{
    			addToList(list, sb);
    			}
    		}
    	addToList(list, sb);

    	String[] result = new String[list.size()];
    	list.toArray(result);

    	return result;
		}

	public static String replaceWithValues(String sql, HashMap params)
		{
		int len = sql.length();
		StringBuffer sb = new StringBuffer(len);
		StringBuffer sb2 = new StringBuffer(len);
		int state = 0;
    	char c;
    	for (int i = 0; i < len; ++i)
    		{
    		c = sql.charAt(i);
    		// sb2 receives every character first, so when a name ends, the search below runs on
    		// text that already holds the full :name.
    		sb2.append(c);
    		state = m_States[getStateRow(c)][state];
    		if (state == 9)
    			{
    			sb.append(c);
    			}
    		else
    			{
				addToStringBuffer(params, sb, sb2);
    			}
    		}
    	addToStringBuffer(params, sb, sb2);

    	return sb2.toString();
		}

    protected static void addToList(ArrayList list, StringBuffer sb)
    	{
    	if (sb.length() > 0)
    		{
    		String s = sb.toString().toUpperCase();
    		if (!list.contains(s))
    			{
    			list.add(s);
    			}
    		sb.delete(0, sb.length());
    		}
    	}

    /**
     * Params are looked up by the upper-cased name, so a name absent from the map throws
     * NullPointerException at toString. lastIndexOf finds the :name that just ended, and the
     * replaced span covers the colon plus the name; for example, in "x=:id" it starts at 2 with
     * length 3.
     */
    protected static void addToStringBuffer(HashMap params, StringBuffer sb, StringBuffer sb2)
    	{
    	if (sb.length() == 0)
    		{
    		return;
    		}
    	String paramName = sb.toString();
    	String paramValue = params.get(paramName.toUpperCase()).toString();
		int paramLen = paramName.length() + 1;
    	String s = sb2.toString();
    	int paramStart = s.lastIndexOf(":"+paramName);
    	sb2.replace(paramStart, paramStart+paramLen, paramValue);
    	sb.delete(0, sb.length());
    	}

    protected static int getStateRow(char c)
    	{
    	// // */ -- \r \n '' :
    	switch (c)
    		{
    		case '/':
    			return 0;
    		case '*':
    			return 1;
    		case '-':
    			return 2;
    		case '\r':
    		case '\n':
    			return 3;
    		case '\'':
    			return 4;
    		case ':':
    			return 6;
    		case '"':
    			return 5;
    		default:
    			// Characters accepted by isSqlIdentifierChar can continue a name; anything else is
    			// class 8 and ends one.
    			return GxUtils.isSqlIdentifierChar(c) ? 7 : 8;
    		}
    	}

	// rows: character class from getStateRow
	// (/ * - \r\n ' " : identifier-char other); columns: current state
	// states: 0 - plain text, 1 - '/' read, 2 - block comment, 3 - '*' read in block comment,
	// 4 - '-' read, 5 - line comment, 6 - quoted string, 7 - quoted identifier, 8 - ':' read,
	// 9 - parameter name
	protected static final int m_States[][] = { {1,0,2,0,1,5,6,7,1,1},
												{0,2,3,3,0,5,6,7,0,0},
												{4,4,2,2,5,5,6,7,4,4},
												{0,0,2,2,0,0,6,7,0,0},
												{6,6,2,2,6,5,0,7,6,6},
												{7,7,2,2,7,5,6,0,7,7},
												{8,0,2,2,0,5,6,7,0,0},
												{0,0,2,2,0,5,6,7,9,9},
												{0,0,2,2,0,5,6,7,0,0} };
	}
