/*
 * Contract for a runnable group of runnables that can itself be nested under a parent batch.
 */
package com.selteria.etl.action;

import java.util.ArrayList;

public interface IxBatch extends IxRunnable
{
	ArrayList getItems();
	void setItems(IxRunnable[] items);
	IxBatch getParent();
	void setParent(IxBatch parent);
}
