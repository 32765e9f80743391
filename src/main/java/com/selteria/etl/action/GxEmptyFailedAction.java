/*
 * Sleeps like GxEmptyAction or, when set to fail, throws a GxRunnableFailureException with a
 * configurable reason. The reported type is FAILED_JOINER or JOINER to match.
 */
package com.selteria.etl.action;

import com.selteria.etl.util.GxUtils;
import com.selteria.etl.util.GxXmlUtils;

import org.w3c.dom.Element;

public class GxEmptyFailedAction extends GxEmptyAction {
  protected boolean m_Fail = false;
  protected String m_FailureReason = "This action should always fail!";

  public GxEmptyFailedAction() throws Throwable {
  }

  public GxEmptyFailedAction(Element parent) throws Throwable {
    super(parent);

    // Fail is on unless the element reads false in any case, so a missing element also means fail.
    // The no-argument constructor leaves it off.
    m_Fail = !"false".equalsIgnoreCase(GxUtils.nvl(GxXmlUtils.getChildNodeValue(parent, "Fail")));
    m_FailureReason = GxUtils.nvl(GxXmlUtils.getChildNodeValue(parent, "FailureReason"), m_FailureReason);
  }

  public String getActionType() {
    return m_Fail ? "FAILED_JOINER" : "JOINER";
  }

  public void perform() throws Throwable {
    if (m_Fail) {
      throw new GxRunnableFailureException(this, m_FailureReason);
    }

    super.perform();
  }
}
