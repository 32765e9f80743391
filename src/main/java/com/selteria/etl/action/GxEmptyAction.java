/*
 * An action that only sleeps for a set number of seconds. The seconds are given directly or read
 * from a SleepTime XML child, where an invalid value gives 0.
 */
package com.selteria.etl.action;

import com.selteria.etl.util.GxUtils;
import com.selteria.etl.util.GxXmlUtils;

import org.w3c.dom.Element;

public class GxEmptyAction extends GxAbstractAction {
  protected int m_SleepTime = 0;

  public GxEmptyAction() throws Throwable {
  }
  
  public GxEmptyAction(String name, int sleepTime) throws Throwable {
    setName(name);
    m_SleepTime = sleepTime;
  }

  public GxEmptyAction(Element parent) throws Throwable {
    super(parent);
    
    m_SleepTime = GxUtils.parseInt(GxUtils.nvl(GxXmlUtils.getChildNodeValue(parent, "SleepTime")), 0);
  }

  public String getActionType() {
    return "EMPTY_ACTION";
  }

  public void perform() throws Throwable {
    // The long literal makes the product long, so large second counts cannot overflow an int.
    Thread.sleep(m_SleepTime * 1000L);
  }
}
