/*
 * Contract for an edge from a predecessor job to its owner job: a status from the constants below,
 * the two endpoints, and an optional delay counted from the predecessor's start.
 */
package com.selteria.etl.graph;

public interface IxJobCondition {
	//statuses
	static final int UNKNOWN = -1;
	static final int WAITING = 0;
	static final int RUNNING = 1;
	static final int JUST_FINISHED = 2;
	static final int COMPLETED = 3;
	static final int MISSED = 4;
	static final int MET = 5;

	public void setResult() throws Throwable;
	
	public void setStatus(int status);
	
	public int getStatus();
	
	public GxJob getOwner();
	
	public void setOwner(GxJob job);
	
	public GxJob getPredecessor();
	
	public void setPredecessor(GxJob job);
	
	public int getDelayAfterPredecessorStart();
	
	public void setDelayAfterPredecessorStart(int delay);
	
	public boolean hasDelayAfterStart();
}
