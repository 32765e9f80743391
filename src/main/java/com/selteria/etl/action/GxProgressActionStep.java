/*
 * An action step that reports live progress to the ETL logger. The expected order of calls is
 * start, then any number of update calls, then complete. start resets the counts and the start
 * time and opens the step in the logger. update replaces the succeeded-row count and logs the
 * change, and complete sets the final count and end time and closes the step. getProgressStep
 * returns the step size fixed at construction for the notifier.
 */
package com.selteria.etl.action;

import com.selteria.etl.GxEtlRunner;
import com.selteria.etl.util.GxUtils;
import com.selteria.etl.util.IxProgressNotifier;

public class GxProgressActionStep
  extends GxAbstractActionStep
  implements IxProgressNotifier
{
  protected int m_Step;


  public GxProgressActionStep(IxAction action,
                              String name,
                              String objectName,
                              int step)
    throws Throwable
  {
    super(action);
    m_Name = name;
    m_ObjectName = objectName;
    m_Step = step;
  }


  public void start()
    throws Throwable
  {
    m_SucceedRows = 0;
    m_FailedRows = 0;
    m_StartTime = GxUtils.now();
    GxEtlRunner.getEtl().getLogger().startActionStep(this);
  }

  
  public void update(int progress)
    throws Throwable
  {
    // The value is an absolute count, not an increment: update(500) then update(1000) leaves 1000.
    m_SucceedRows = progress;
    GxEtlRunner.getEtl().getLogger().updateActionStep(this);
  }

  public void complete(int processed)
    throws Throwable
  {
    // Sets the final count before m_EndTime, so the logger's close sees both.
    m_SucceedRows = processed;
    m_EndTime = GxUtils.now();
    GxEtlRunner.getEtl().getLogger().closeActionStep(this);
  }


  public int getProgressStep()
  {
    return m_Step;
  }
}
