/*
 * Base for graph tasks. It reads the shared Ignore, PreScript and PostScript settings from XML and
 * runs the scripts through GxUtils.interpret. A failing script does not throw: its root cause is
 * turned into a GxRunnableFailureException stored in m_Exception, and the run method returns
 * false. Callers therefore check the returned flag and read getException afterwards. Subclasses
 * supply the runnable, name and type name used in that message.
 */
package com.selteria.etl.graph;

import com.selteria.etl.action.GxRunnableFailureException;
import com.selteria.etl.action.IxRunnable;
import com.selteria.etl.util.GxUtils;
import com.selteria.etl.util.GxXmlUtils;

import org.w3c.dom.Element;

public abstract class GxAbstractTask {
    protected boolean m_Ignore;
    protected String m_PreScript;
    protected String m_PostScript;
    protected boolean m_Running;
    protected boolean m_Completed;
    protected Throwable m_Exception;

    protected void read(Element parent) throws Throwable {
        // Only the text "TRUE" (in any case) sets m_Ignore; a missing element leaves it false.
        m_Ignore = "TRUE".equalsIgnoreCase(GxXmlUtils.getChildNodeValue(parent, "Ignore"));
        m_PreScript = GxUtils.nvl(GxXmlUtils.getChildNodeValue(parent, "PreScript"));
        m_PostScript = GxUtils.nvl(GxXmlUtils.getChildNodeValue(parent, "PostScript"));
    }

    protected boolean executePreScript() throws Throwable {
        return executeScript(m_PreScript, "Pre-script");
    }

    protected boolean executePostScript() {
        return executeScript(m_PostScript, "Post-script");
    }

    protected boolean executeScript(String script, String scriptType) {
        // A script made up only of newlines, carriage returns, tabs and spaces counts as success
        // and is not interpreted.
        if (GxUtils.isEmpty(GxUtils.trim(script, "\n\r\t "))) {
            return true;
        }
        try {
            GxUtils.interpret(script);
            return true;
        }
        catch (Throwable e) {
            Throwable rootCause = GxUtils.getRootException(e);
            // The message gives the script kind, the task's name and type name, and a description
            // of the root cause rather than of the outer wrapper.
            String s = GxUtils.format("%s for %s %s failed\n%s", scriptType, getName(), getTypeName(), GxUtils.getExceptionDescription(rootCause));
            m_Exception = new GxRunnableFailureException(getRunnable(), s);
            return false;
        }
    }

    public abstract IxRunnable getRunnable();

    public abstract String getName();

    public abstract String getTypeName();

    public Throwable getException() {
        return m_Exception;
    }
}
