/*
 * Groups runnables with a SEQUENTIAL or PARALLEL type. askToStop, abort and validate are passed to
 * every item in list order; stop and abort then also run the batch's own base handling after its
 * items.
 */
package com.selteria.etl.action;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class GxAbstractBatch extends GxAbstractRunnable implements IxBatch
{

	public final static int SEQUENTIAL	= 0;
	public final static int PARALLEL	= 1;

	protected ArrayList	m_Items = new ArrayList();
	protected int		m_Type;
	protected IxBatch	m_Parent;
	protected boolean	m_AskedToStop;

	protected GxAbstractBatch(int type, IxRunnable[] items) throws Throwable
	{
		super();
		m_Type = type;
		this.setItems(items);
	}

	public ArrayList getItems()
	{
		return m_Items;
	}

	public void setItems(IxRunnable[] items)
	{
		// Items are added in array order after any existing ones; a null array throws
		// NullPointerException.
		for (int i = 0; i < items.length; i++) m_Items.add(items[i]);
	}

	public IxBatch getParent()
	{
		return m_Parent;
	}

	public void setParent(IxBatch parent)
	{
		m_Parent = parent;
	}

	public void askToStop() throws Throwable
	{
		for (Iterator i = m_Items.iterator(); i.hasNext();)
		{
			IxRunnable item = (IxRunnable)i.next(); 
			item.askToStop();
		}
		
		super.askToStop();
	}

	public void abort() throws Throwable
	{
		for (Iterator i = m_Items.iterator(); i.hasNext();)
		{
			IxRunnable item = (IxRunnable)i.next(); 
			item.abort();
		}
		
		super.abort();
	}

	public void validate() throws Throwable
	{
		for (Iterator i = m_Items.iterator(); i.hasNext();)
		{
			IxRunnable item = (IxRunnable)i.next();
			item.validate();
		}
	}
	
	public String getType()
	{
		return "BATCH";
	}

}
