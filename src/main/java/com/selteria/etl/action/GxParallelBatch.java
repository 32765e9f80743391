/*
 * A batch that calls run() on each item in list order without waiting between them, then waits for
 * all items. Launching stops early once m_StopAsked is set. start builds the batch and runs it,
 * and exec also waits for it.
 */
package com.selteria.etl.action;

import java.util.Iterator;

public class GxParallelBatch
  extends GxAbstractBatch
{

  /** Class constructor. */
  public GxParallelBatch(IxRunnable[] runnables)
    throws Throwable
  {
    super(PARALLEL, runnables);
  }

  
  /**
    Perform batch.
   */
  public void perform()
    throws Throwable
  {
    Iterator it = m_Items.iterator();
    // The stop flag is checked before each launch, so items already started are not affected.
    while (it.hasNext() && !m_StopAsked) {
      IxRunnable r = (IxRunnable)it.next();
      r.run();
    }
    // Waits on every item in m_Items, including items that were never launched because a stop was
    // asked.
    waitForAll(m_Items);
  }
  
  
  public static IxBatch start(IxRunnable[] steps)
    throws Throwable
  {
    IxBatch batch = new GxParallelBatch(steps);
    batch.run();
    return batch;
  }


  public static IxBatch exec(IxRunnable[] steps)
    throws Throwable
  {
    IxBatch batch = start(steps);
    batch.waitFor();
    return batch;
  }
}
