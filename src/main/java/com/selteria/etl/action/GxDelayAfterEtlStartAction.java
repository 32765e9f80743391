/*
 * Waits until a set number of seconds has passed since the ETL run started.
 */
package com.selteria.etl.action;

import com.selteria.etl.GxEtlRunner;
import com.selteria.etl.util.GxUtils;

public class GxDelayAfterEtlStartAction extends GxAbstractAction {
  protected int m_DelayAfterEtlStart = 0;

  public GxDelayAfterEtlStartAction(String name, int delayAfterEtlStart) throws Throwable {
    setName(name);
    m_DelayAfterEtlStart = delayAfterEtlStart;
  }

  public String getActionType() {
    return "DELAY_AFTER_ETL_START_ACTION";
  }

  public void perform() throws Throwable {
    long etlStartTime = GxEtlRunner.getEtl().getStartTime().getTime();
    // For example, if the ETL started at 10:00:00 with a delay of 60 and it is now 10:00:45, the
    // wait is 15000 ms. If that moment has already passed, the result is zero or negative and no
    // sleep happens.
    long timeToWait = etlStartTime + m_DelayAfterEtlStart * 1000 - System.currentTimeMillis();

    if (timeToWait > 0) {
      GxUtils.sleep(timeToWait);
    }
  }
}
