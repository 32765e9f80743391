/*
 * Runs a command line as an operating system process, copies its standard output and error
 * character by character into buffers and to the console, and polls until the process exits. The
 * exit code is then checked against either a list of valid codes or a list of invalid codes, never
 * both. Subclasses can override isFinished to end the polling and destroy the process before it
 * exits, and the finally block closes the process streams and calls the superclass perform in
 * every case.
 */
package com.selteria.etl.action;

import com.selteria.etl.util.GxExeActionValidator;
import com.selteria.etl.util.GxUtils;
import com.selteria.etl.util.GxXmlUtils;

import java.io.InputStreamReader;

import org.w3c.dom.Element;

public class GxExeAction extends GxAbstractAction
{
	protected String m_CmdLine;
	protected Process m_Process;
	protected int m_ExitCode;
	/**
	 * Only one of the two lists is non-null at a time: each setter clears the other, and the
	 * default accepts only 0.
	 */
	protected int m_ValidExitCodes[] = { 0 };
	protected int m_InvalidExitCodes[] = null;
	protected StringBuffer m_OutputStream = new StringBuffer();
	protected StringBuffer m_ErrorStream = new StringBuffer();

// Constructors
	public GxExeAction()
		throws Throwable
	{
		initialize();
	}

	public GxExeAction(String cmdLine)
		throws Throwable
	{
		m_CmdLine = cmdLine;
		// The command line doubles as the action name.
		m_Name = m_CmdLine;
		initialize();
	}

	public GxExeAction(Element parent)
		throws Throwable
	{
		super(parent);
		m_CmdLine = GxUtils.nvl(GxXmlUtils.getChildNodeValue(parent, "CmdLine"));
		String validCodeFlag = GxUtils.nvl(GxXmlUtils.getChildNodeValue(parent, "ValidCode"));
		// ValidCode TRUE reads ValidCodeList, anything else reads InvalidCodeList; for example
		// ValidCode FALSE with InvalidCodeList "1,2" rejects exit codes 1 and 2 and accepts 3,
		// while an empty list keeps the default of only 0 valid.
		if (validCodeFlag.equalsIgnoreCase("TRUE"))
		{
			String codeList = GxUtils.nvl(GxXmlUtils.getChildNodeValue(parent, "ValidCodeList"));
			if (GxUtils.notEmpty(codeList))
			{
				int codes[] = GxUtils.decomposeIntsWithSeparator(codeList, ",");
				if (codes.length > 0) setValidExitCodes(codes);
			}
		}
		else
		{
			String codeList = GxUtils.nvl(GxXmlUtils.getChildNodeValue(parent, "InvalidCodeList"));
			if (GxUtils.notEmpty(codeList))
			{
				int codes[] = GxUtils.decomposeIntsWithSeparator(codeList, ",");
				if (codes.length > 0) setInvalidExitCodes(codes);
			}
		}
		initialize();
	}

	public GxExeAction(Element parent, Object dummy)
		throws Throwable
	{
		// This constructor skips reading CmdLine and the code lists, leaving the command line and
		// the default exit codes to the subclass.
		super(parent);
		initialize();
	}

// Methods
	protected void initialize()
		throws Throwable
	{
		addValidator(new GxExeActionValidator());
	}

	public void abort()
		throws Throwable
	{
		super.abort();
		if (m_Process != null) m_Process.destroy();
	}

	public static IxAction start(String cmdLine)
		throws Throwable
	{
		IxAction action = new GxExeAction(cmdLine);
		action.run();
		return action;
	}

	public static IxAction exec(String cmdLine)
		throws Throwable
	{
		// Unlike start, exec blocks until the action has finished.
		IxAction action = start(cmdLine);
		action.waitFor();
        return action;
	}

	public int getExitCode()
	{
		return m_ExitCode;
	}

	protected boolean isFinished()
		throws Throwable
	{
		// The base action never ends early, so only the process exit stops the polling.
		return false;
	}

	public String getExitCodeMessage()
		throws Throwable
	{
		return GxUtils.format("Command line:\n%s\nExit code %s\n", m_CmdLine, "" + m_ExitCode);
	}

	public boolean isExitCodeInvalid()
	{
		if (m_ValidExitCodes != null)
		{
			// With the default list, exit code 0 is valid and any other code, such as 1, is
			// invalid.
			return GxUtils.indexOf(m_ValidExitCodes, m_ExitCode) == -1;
		}

		if (m_InvalidExitCodes != null)
		{
			return GxUtils.indexOf(m_InvalidExitCodes, m_ExitCode) != -1;
		}

		return false;
	}

	public String  getActionType()
	{
		return "EXE";
	}

	protected void perform()
		throws Throwable
	{
		try
		{
			m_Process = Runtime.getRuntime().exec(m_CmdLine);
			// Read in the platform's charset, the one the programs it starts write in.
			InputStreamReader in = new InputStreamReader(m_Process.getInputStream());
			InputStreamReader err = new InputStreamReader(m_Process.getErrorStream());
			boolean running = true;
			while (running)
			{
				try
				{
					// Both streams are drained while either has data, taking standard output
					// first, one character at a time.
					while (in.ready() || err.ready())
					{
						int i;
						char c;
						if (in.ready())
						{
							i = in.read();
							c = (char)i;
							m_OutputStream.append(c);
						}
						else
						{
							i = err.read();
							c = (char)i;
							m_ErrorStream.append(c);
						}
						System.out.print(c);
					}

					// exitValue throws IllegalThreadStateException while the process runs, and
					// that exception drives the polling. Output written just before the exit is
					// drained on the next pass.
					m_ExitCode = m_Process.exitValue();
					// After the exit the loop continues only while buffered output remains.
					running = in.ready() || err.ready();
				}
				catch(IllegalThreadStateException e)
				{
					// start process not finish yet
					if (isFinished())
					{
						// When the subclass reports the work finished, the process is destroyed
						// and m_ExitCode keeps its previous value, initially 0.
						running = false;
						m_Process.destroy();
					}
					else
					{
						// wait before recheck
						Thread.sleep(GxUtils.SLEEP_QUANT);
					}
				}
			}
			// Validation runs only when the polling loop ends normally; an exception skips it.
			validate();
		}
		catch (InterruptedException e)
		{
			// The program is stopped together with the action.
			m_Process.destroy();
			throw e;
		}
		finally
		{
			if (m_Process != null)
			{
				m_Process.getInputStream().close();
				m_Process.getErrorStream().close();
				m_Process.getOutputStream().close();
			}
			super.perform();
		}
	}

	public void setValidExitCodes(int[] exitCodes)
	{
		// The array is copied, so later changes to the caller's array do not affect this action.
		m_ValidExitCodes = new int[exitCodes.length];
		System.arraycopy(exitCodes, 0, m_ValidExitCodes, 0, exitCodes.length);
		m_InvalidExitCodes = null;
	}

	public void setInvalidExitCodes(int[] exitCodes)
	{
		m_InvalidExitCodes = new int[exitCodes.length];
		System.arraycopy(exitCodes, 0, m_InvalidExitCodes, 0, exitCodes.length);
		m_ValidExitCodes = null;
	}

	public String getOutputStream()
	{
		return m_OutputStream.toString();
	}

	public String getErrorStream()
	{
		return m_ErrorStream.toString();
	}

}
