/*
 * Batch whose perform runs its items one after another, each through runAndWait, so an item starts
 * only after the previous one finishes.
 */
package com.selteria.etl.action;

public class GxSequentialBatch extends GxAbstractBatch
{
	public GxSequentialBatch(IxRunnable[] rs) throws Throwable
	{
		super(SEQUENTIAL, rs);
	}
	
	
	//--- Realized hooks
	@Override
	public void perform() throws Throwable
	{
		for (Object item : m_Items)
		{
			// Checked before each item, so a stop request raised during an item takes effect only
			// after that item returns, and all later items are skipped.
			if (!m_StopAsked)
			{
				IxRunnable r = (IxRunnable)item;
				r.runAndWait();
			}
			else
			{
				break;
			}
		}
	}
	
	
	//--- Static helpers
	public static IxBatch start(IxRunnable[] rs) throws Throwable
	{
		IxBatch b = new GxSequentialBatch(rs);
		b.run();
		return b;
	}
	
	public static IxBatch exec(IxRunnable[] rs) throws Throwable
	{
		IxBatch b = start(rs);
		b.waitFor();
		return b;
	}
}
