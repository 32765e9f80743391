/*
 * Extends the launch moment list with a rule for what to do when the moments do not allow a
 * launch: go further, treat the action as failed, or wait. It also stores a wait timeout. Both
 * values come from child elements of the same parent element that the base class reads.
 */
package com.selteria.etl.graph;

import com.selteria.etl.util.GxUtils;
import com.selteria.etl.util.GxXmlUtils;

import org.w3c.dom.Element;

public class GxActionLaunchMomentList extends GxAbstractLaunchMomentList {
    protected static final int GO_FURTHER = 0;
    protected static final int TREAT_AS_FAILED = 1;
    protected static final int WAIT = 2;

    protected int m_InvalidMomentAction;
    protected int m_WaitTimeOut;

    public GxActionLaunchMomentList() {
        super();
        m_InvalidMomentAction = GO_FURTHER;
        m_WaitTimeOut = 0;
    }

    public GxActionLaunchMomentList(Element parent) throws Throwable {
        super(parent);
        String treatAsFailed = GxUtils.nvl(GxXmlUtils.getChildNodeValue(parent, "TreatAsFailed"));
        String wait = GxUtils.nvl(GxXmlUtils.getChildNodeValue(parent, "Wait"));
        // When both TreatAsFailed and Wait are "true", TreatAsFailed wins; when neither is, the
        // action is GO_FURTHER.
        m_InvalidMomentAction = "true".equalsIgnoreCase(treatAsFailed) ? TREAT_AS_FAILED :
                "true".equalsIgnoreCase(wait) ? WAIT : GO_FURTHER;
        // A missing WaitTimeout element gives 0, which is the default passed to parseInt.
        m_WaitTimeOut = GxUtils.parseInt(GxUtils.nvl(GxXmlUtils.getChildNodeValue(parent, "WaitTimeout")), 0);
    }

    public int getInvalidMomentAction() {
        return m_InvalidMomentAction;
    }

    public int getWaitTimeOut() {
        return m_WaitTimeOut;
    }
}
