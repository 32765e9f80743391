/*
 * Action base for COM work through JACOB; cleanUp releases this thread's COM state before the
 * inherited cleanup.
 */
package com.selteria.etl.action;

import com.jacob.com.ComThread;

import org.w3c.dom.Element;

public abstract class GxAbstractActiveXAction extends GxAbstractAction
{
	
	public GxAbstractActiveXAction() throws Throwable
	{
		super();
	}
	
	public GxAbstractActiveXAction(Element parent) throws Throwable
	{
		super(parent);
	}

	public void cleanUp()
	{
		ComThread.Release();
		super.cleanUp();
	}
	
}
