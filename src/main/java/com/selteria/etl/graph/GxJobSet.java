/*
 * Holds one flow of jobs (main, on-error or finally, chosen by the constructor's type) and runs
 * them as a dependency graph. read parses actions and conditions from XML, then rebuildGraph
 * inserts empty delay jobs so that start-based and ETL-start delays become ordinary success
 * conditions. exec then polls every DELAY ms: it runs jobs whose conditions are met and that are
 * ready, and after each pause setJobResults hands each just-finished job to every job's
 * setConditions. After the loop it joins all runnables, throws any failure that no completed
 * on-failure or on-complete follower handled, and runs the post-script.
 */
package com.selteria.etl.graph;

import com.selteria.etl.GxEtlRunner;
import com.selteria.etl.action.GxDelayAfterEtlStartAction;
import com.selteria.etl.action.GxEmptyAction;
import com.selteria.etl.action.IxEtl;
import com.selteria.etl.action.IxRunnable;
import com.selteria.etl.util.GxException;
import com.selteria.etl.util.GxUtils;
import com.selteria.etl.util.GxXmlUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GxJobSet extends GxAbstractTask {
	
	/**
	 * Flow types fixed at construction; getName maps them to "Main", "OnError" and "Finally", and
	 * any other value to an empty name.
	 */
	public static final int MAIN_FLOW = 0; 
	public static final int ON_ERROR_FLOW = 1;
	public static final int FINALLY_FLOW = 2;
	
	/**
	 * Pause in milliseconds between scheduling rounds in exec.
	 */
	protected static final long DELAY = 250;
	protected int m_Type;
	/**
	 * All jobs of the flow: parsed ones first, then delay jobs added by readConditions and
	 * rebuildGraph. getJobs returns this list itself, so callers share it.
	 */
	protected ArrayList m_Jobs = new ArrayList();
	
	public GxJobSet(int type) {
		m_Type = type;
	}
	
	public void addJob(GxJob job) {
		m_Jobs.add(job);
	}

	public void addJobs(Collection jobs) {
		m_Jobs.addAll(jobs);
	}
	
	public ArrayList getJobs() {
		return m_Jobs;
	}
	
	public int getType() {
		return m_Type;
	}
	
	/**
	 * Order matters: conditions look jobs up by name, so actions must be read first, and
	 * rebuildGraph needs the finished conditions to rewrite.
	 */
	public void read(Element parent) throws Throwable {
		super.read(parent);
		readActions(parent);
		readConditions(parent);
		rebuildGraph();
	}

	protected void readActions(Element parent) throws Throwable {
		Element actionsElement = GxXmlUtils.getFirstNamedChild(parent, "actions");
		NodeList actionNodes = GxXmlUtils.getChildNodesByTagName(actionsElement, "action");
		for (int i=0; i<actionNodes.getLength(); i++) {
			Element actionElement = (Element)actionNodes.item(i);
			GxJob job = new GxJob(actionElement, this);
			addJob(job);
		}
	}

	protected void readConditions(Element parent) throws Throwable {
		Element conditionsElement = GxXmlUtils.getFirstNamedChild(parent, "conditions");
		NodeList conditionNodes = GxXmlUtils.getChildNodesByTagName(conditionsElement, "condition");
		for (int i=0; i<conditionNodes.getLength(); i++) {
			Element conditionElement = (Element)conditionNodes.item(i);
			
			// A missing Delay parses to 0 and a missing DelayType means "end"; an owner or
			// predecessor name that matches no job makes findJobByName throw.
			String ownerName = GxUtils.nvl(GxXmlUtils.getChildNodeValue(conditionElement, "OwnerName"));
			String predecessorName = GxUtils.nvl(GxXmlUtils.getChildNodeValue(conditionElement, "PredecessorName"));
			String conditionType = GxUtils.nvl(GxXmlUtils.getChildNodeValue(conditionElement, "ConditionType"));
			int delay = GxUtils.parseInt(GxXmlUtils.getChildNodeValue(conditionElement, "Delay"), 0);
			String delayType = GxUtils.nvl(GxXmlUtils.getChildNodeValue(conditionElement, "DelayType"), "end");
			GxJob ownerJob = findJobByName(ownerName);
			GxJob predecessorJob = findJobByName(predecessorName);
			
			// desired predecessor result: 2 on complete, 1 on failure, 0 otherwise
			int result = GxBinaryJobCondition.SUCCESS;
			// Both spellings, with and without the space, are accepted in any case; any other
			// condition type keeps SUCCESS.
			if (conditionType.equalsIgnoreCase("ON COMPLETE") || conditionType.equalsIgnoreCase("ONCOMPLETE")) {
				result = GxBinaryJobCondition.COMPLETION;
			}
			else if (conditionType.equalsIgnoreCase("ON FAILURE") || conditionType.equalsIgnoreCase("ONFAILURE")) {
				result = GxBinaryJobCondition.FAILURE;
			} 
				
			// An end-based delay becomes an extra empty job between the two: predecessor A, owner
			// B and delay 30 give job "A -> B", built with delay 30, that waits on A with the
			// wanted result, and B then waits on its success.
			if (delay>0 && "end".equalsIgnoreCase(delayType)) {
				String name = predecessorName + " -> " + ownerName;
				GxJob newJob = new GxJob(this, new GxEmptyAction(name, delay));
				addJob(newJob);
				GxBinaryJobCondition.create(newJob, predecessorJob, result);
				GxBinaryJobCondition.create(ownerJob, newJob, GxBinaryJobCondition.SUCCESS);						
			}
			else {
				IxJobCondition jobCondition = GxBinaryJobCondition.create(ownerJob, predecessorJob, result);
				// A start-based delay, zero included, is only stored on the condition here;
				// rebuildGraph reads it back later.
				if (delay>=0 && "start".equalsIgnoreCase(delayType)) {
					jobCondition.setDelayAfterPredecessorStart(delay);
				}
			}
		}
	}
	
	/**
	 * Matches on the runnable's name ignoring case; the first match in list order wins, and no
	 * match throws GxException instead of returning null.
	 */
	protected GxJob findJobByName(String name) throws Throwable {
		Iterator it = m_Jobs.iterator();
		while (it.hasNext()) {
			GxJob job = (GxJob)it.next();
			if (job.getRunnable().getName().equalsIgnoreCase(name)) {
				return job;
			}
		}
		throw new GxException(GxUtils.format("Action with name \"%s\" could not be found", name));		
	}
	
	/**
	 * An ignored set or a terminating ETL returns at once; a failed pre-script or post-script
	 * rethrows the stored m_Exception.
	 */
	public void exec() throws Throwable {
		if (m_Ignore) {
			return;
		}
		IxEtl etl = GxEtlRunner.getEtl();
		if (etl.isTerminating()) {
			return;
		}
		if (executePreScript()) {
			// The loop ends once no job is met or waiting, or the ETL starts terminating; ready
			// jobs are started in list order each round.
			while (!etl.isTerminating() && areWaitingOrReadyJobs()) {
				ArrayList metJobs = getReadyJobs();
				Iterator it = metJobs.iterator();
				while (it.hasNext()) {
					GxJob job = (GxJob)it.next();
					job.run();
				}
				// Results are collected only after the pause, so a job that finishes during this
				// round is seen in the next one.
				GxUtils.sleep(DELAY);
				setJobResults();
			}
			// The post-script runs only when no unhandled failure was thrown and the ETL is not
			// terminating.
			waitForAll();
			checkForUnhandledFailures();
			if (!etl.isTerminating()) {
				if (!executePostScript()) {
					throw m_Exception;
				}
			}
		}
		else {
			throw m_Exception;
		}
	}

	/**
	 * Met jobs whose own isReadyToStart check also passes; met jobs that fail it are counted as
	 * waiting by getWaitingJobs.
	 */
	protected ArrayList getReadyJobs() throws Throwable {
		ArrayList metJobs = getJobsWithStatus(IxJobCondition.MET);
		Iterator it = metJobs.iterator();
		ArrayList readyJobs = new ArrayList(); 
		while (it.hasNext()) {
			GxJob job = (GxJob)it.next();
			if (job.isReadyToStart()) {
				readyJobs.add(job);
			}
		}
		return readyJobs;
	}
	
	/**
	 * Waiting jobs plus met jobs that are not yet ready to start.
	 */
	protected ArrayList getWaitingJobs() throws Throwable {
		ArrayList waitingJobs = getJobsWithStatus(IxJobCondition.WAITING);
		ArrayList metJobs = getJobsWithStatus(IxJobCondition.MET);
		Iterator it = metJobs.iterator();
		while (it.hasNext()) {
			GxJob job = (GxJob)it.next();
			if (!job.isReadyToStart()) {
				waitingJobs.add(job);
			}
		}
		return waitingJobs;
	}
	
	protected boolean areWaitingOrReadyJobs() throws Throwable {
		return !getReadyJobs().isEmpty() || !getWaitingJobs().isEmpty();
	}
	
	/**
	 * Linear scan on each call; the scheduling loop calls it several times per round.
	 */
	protected ArrayList getJobsWithStatus(int status) throws Throwable {
		ArrayList result = new ArrayList();
		Iterator it = m_Jobs.iterator();
		while (it.hasNext()) {
			GxJob job = (GxJob)it.next();
			if (job.getStatus() == status) {
				result.add(job);
			}
		}
		return result;
	}
	
	/**
	 * For each job in JUST_FINISHED state its result is set, then every job in the set, the
	 * finished one included, is given it through setConditions.
	 */
	protected void setJobResults() throws Throwable {
		Iterator it = m_Jobs.iterator();
		while (it.hasNext()) {
			GxJob job = (GxJob)it.next();
			if (job.getStatus() == IxJobCondition.JUST_FINISHED) {
				job.setResult();	
				
				Iterator nextIt = m_Jobs.iterator();
				while (nextIt.hasNext()) {
					GxJob nextJob = (GxJob)nextIt.next();
					nextJob.setConditions(job);
				}
			}
		}
	}

	
    /**
     * Marks the condition each follower holds on job as MISSED and recurses down the graph. There
     * is no visited set, so the graph must be acyclic for the recursion to end.
     */
    public void markJobFollowersAsMissed(GxJob job) {
    	ArrayList followers = getJobFollowers(job);
    	Iterator it = followers.iterator();
    	while (it.hasNext()) {
    		GxJob follower = (GxJob)it.next();
    		IxJobCondition condition = follower.getConditionForJob(job);
    		// If job itself is an or-joiner, its followers are skipped until all of job's own
    		// conditions are missed.
    		if (job.getRunnable().isOrJoiner()) {
    			if (!job.AreAllCondition(IxJobCondition.MISSED)) {
    				continue;
    			}
    		}
    		condition.setStatus(IxJobCondition.MISSED);
    		// An or-joiner follower may still be reached through other inputs, so the miss spreads
    		// past it only once all its conditions are missed.
    		if (follower.getRunnable().isOrJoiner()) {
    			if (!follower.AreAllCondition(IxJobCondition.MISSED)) {
    				continue;				
    			}
    		}
    		
    		markJobFollowersAsMissed(follower);
    	}
    }

    /**
     * The flow reports the whole ETL as its runnable.
     */
    public IxRunnable getRunnable() {
    	return GxEtlRunner.getEtl();
    }
    
    public String getName() {
    	if (m_Type == MAIN_FLOW) {
    		return "Main";
    	}
    	else if (m_Type == ON_ERROR_FLOW) {
    		return "OnError";
    	}
    	else if (m_Type == FINALLY_FLOW) {
    		return "Finally";
    	}
    	else {
    		return "";
    	}
    }
    
    public String getTypeName() {
    	return "ETL flow";
    }
    
    /**
     * A job's exception counts as handled only if every follower conditioned on FAILURE or
     * COMPLETION of it has COMPLETED; SUCCESS and non-binary conditions are skipped. Example: A
     * fails and its on-failure follower B completed, so nothing is thrown; if B never completed,
     * or A has no such follower at all, A's exception is stored and thrown.
     */
    protected void checkForUnhandledFailures() throws Throwable {
    	Iterator it = m_Jobs.iterator();
    	while (it.hasNext()) {
    		GxJob job = (GxJob)it.next();
    		Throwable exception = job.getException();
    		if (exception != null) {
    			ArrayList followers = getJobFollowers(job);
    			boolean notHandled = true;
    			Iterator it2 = followers.iterator();
    			while (it2.hasNext()) {
    				GxJob follower = (GxJob)it2.next();
    				IxJobCondition condition = follower.getConditionForJob(job);
    				if (!(condition instanceof GxBinaryJobCondition)) {
    					continue;
    				}
    				GxBinaryJobCondition binaryCondition = (GxBinaryJobCondition)condition;
    				int desiredResult = binaryCondition.getDesiredResult();
    				if (!(desiredResult==GxBinaryJobCondition.FAILURE || desiredResult==GxBinaryJobCondition.COMPLETION)) {
    					continue;
    				}
    				notHandled = follower.getStatus()!=IxJobCondition.COMPLETED;
        			if (notHandled) {
        				break;
        			}
    			}
    			
    			if (notHandled) {
    				m_Exception = exception;
    				throw m_Exception;
    			}
    		}
    	}
    }

    /**
     * Followers are found by asking every job for its condition on job; null means no edge.
     */
    protected ArrayList getJobFollowers(GxJob job) {
    	ArrayList result = new ArrayList();
    	Iterator it = m_Jobs.iterator();
    	while (it.hasNext()) {
    		GxJob follower = (GxJob)it.next();
    		IxJobCondition condition = follower.getConditionForJob(job);
    		if (condition != null) {
    			result.add(follower);
    		}
    	}
    	return result;
    }

    protected void waitForAll() {
    	// Each runnable is joined, failed ones too: one that has failed may still be finishing.
    	Iterator it = m_Jobs.iterator();
    	while (it.hasNext()) {
    		GxJob job = (GxJob)it.next();
    		try {
    			job.getRunnable().waitFor();
    		}
    		catch (Throwable x) {
    		}
    	}
    	// Collects results of jobs that finished after the last round; errors in both steps are
    	// swallowed so every runnable still gets joined.
    	try {
	    	setJobResults();
    	}
    	catch (Throwable x) {
    	}
    }
    
	public void validate() throws Throwable {
		checkForCycles();
	}
	
	/**
	 * Delegates to each job in turn; the first one that throws stops the check.
	 */
	public void checkForCycles() throws Throwable {
		Iterator it = m_Jobs.iterator();
		while (it.hasNext()) {
			GxJob job = (GxJob)it.next();
			job.checkForCycles();
		}
	}
	
	/**
	 * Each job with start-based delays on outgoing conditions gets one buffer job that takes over
	 * all its incoming conditions, and the job then waits on the buffer's success. Each delayed
	 * follower gets its own delay job waiting on the buffer. Example: X -> A with follower B at
	 * delay 10 becomes X -> BUFFER BEFORE A -> A and BUFFER BEFORE A -> delay job(10) -> B. New
	 * jobs are added after the loop, since adding to m_Jobs while iterating would break the
	 * iterator.
	 */
	protected void rebuildGraph() throws Throwable {
		ArrayList newJobs = new ArrayList();
		Iterator it = m_Jobs.iterator();
		while (it.hasNext()) {
			GxJob job = (GxJob)it.next();
			IxRunnable runnable = job.getRunnable();
			GxJob bufferJob = null;
			ArrayList outboundConditions = job.getOutboundConditions();
			Iterator outboundIt = outboundConditions.iterator();
			while (outboundIt.hasNext()) {
				GxBinaryJobCondition outboundCondition = (GxBinaryJobCondition)outboundIt.next();
				int delay = outboundCondition.getDelayAfterPredecessorStart();
				if (delay >= 0 && outboundCondition.hasDelayAfterStart()) {
					if (bufferJob==null) {
						String name = "BUFFER BEFORE " + job.getName();
						bufferJob = new GxJob(this, new GxEmptyAction(name, 0));
						ArrayList inboundConditions = job.getConditions();
						// Iterates a copy so the job's own condition list can change while owners
						// are moved to the buffer.
						ArrayList copyOfInboundConditions = new ArrayList(inboundConditions);
						Iterator inboundIt = copyOfInboundConditions.iterator();
						while (inboundIt.hasNext()) {
							GxBinaryJobCondition inboundCondition = (GxBinaryJobCondition)inboundIt.next();
							inboundCondition.setOwner(bufferJob);
						}
						newJobs.add(bufferJob);
						GxBinaryJobCondition.create(job, bufferJob, GxBinaryJobCondition.SUCCESS);
					}
					String name = bufferJob.getName() + " -> " + outboundCondition.getOwner().getName();
					GxJob newJob = new GxJob(this, new GxEmptyAction(name, delay));
					newJobs.add(newJob);
					GxBinaryJobCondition.create(newJob, bufferJob, GxBinaryJobCondition.SUCCESS);
					GxBinaryJobCondition.create(outboundCondition.getOwner(), newJob, GxBinaryJobCondition.SUCCESS);						
					// The delay job now carries this edge, so the direct condition from job to the
					// follower is removed from the follower's list.
					outboundCondition.getOwner().getConditions().remove(outboundCondition);
				}
			}
			
			// A positive ETL-start delay adds a job the original waits on; zero or negative adds
			// nothing.
			int delayAfterEtlStart = runnable.getDelayAfterEtlStart();
			if (delayAfterEtlStart > 0) {
				String name = "ETL -> " + runnable.getName();
				GxJob newJob = new GxJob(this, new GxDelayAfterEtlStartAction(name, delayAfterEtlStart));
				newJobs.add(newJob);
				GxBinaryJobCondition.create(job, newJob, GxBinaryJobCondition.SUCCESS);						
			}
		}

		addJobs(newJobs);
	}

	
	/**
	 * Debug dump to standard output: each job name, then one line per outgoing edge as predecessor
	 * ==>> owner.
	 */
	public void printGraph() {
		Iterator jobIt = m_Jobs.iterator();
		while (jobIt.hasNext()) {
			GxJob job = (GxJob)jobIt.next();
			System.out.println(job.getName());
			System.out.println("------------------------------------------------------");
			
			Iterator conditionIt = job.getOutboundConditions().iterator();
			while (conditionIt.hasNext()) {
				IxJobCondition condition = (IxJobCondition)conditionIt.next();
				System.out.println(condition.getPredecessor().getName() + " ==>> " + condition.getOwner().getName());
			}
			System.out.println();
		}
	}
}
