/*
 * Represents one action node of a job graph and decides whether and how it runs. A GxJob wraps an
 * IxRunnable built from XML, keeps the IxJobCondition list that links it to predecessor jobs, and
 * asks its GxJobSet for followers. m_JobRunType is set by isReadyToStart and read by run and
 * setResult. m_Running and m_Completed, set by run and setResult, drive getStatus. checkForCycles
 * walks conditions backwards through predecessors to detect cyclic graphs.
 */
package com.selteria.etl.graph;

import com.selteria.etl.action.IxRunnable;
import com.selteria.etl.util.GxUtils;
import com.selteria.etl.util.GxXmlUtils;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Element;

public class GxJob extends GxAbstractTask{

    /**
     * These values decide how run treats the job. isReadyToStart switches away from RUN_AS_USUAL
     * when the launch moment is invalid, and setResult runs the post script only for RUN_AS_USUAL.
     */
    protected static final int RUN_AS_USUAL = 0;
    protected static final int SKIP = 1;
    protected static final int FAIL_BECAUSE_OF_INVALID_LAUNCH_MOMENT = 2;
    
	protected IxRunnable m_Runnable;
	protected ArrayList m_Conditions = new ArrayList();
	protected GxJobSet m_JobSet;
	
	protected GxActionLaunchMomentList m_LaunchMomentList = new GxActionLaunchMomentList();
	/**
	 * -1 means no wait has started yet. Otherwise it holds the millisecond time of the first poll
	 * that found the launch moment invalid under the WAIT action.
	 */
	protected long m_LaunchMomentWaitingStartedAt = -1;
	
	protected int m_JobRunType = RUN_AS_USUAL;

	public GxJob( Element parent, GxJobSet jobSet ) throws Throwable{
		m_JobSet = jobSet;
		read( parent );
	}
	
	public GxJob( GxJobSet jobSet, IxRunnable runnable ) throws Throwable{
		m_JobSet = jobSet;
		m_Runnable = runnable;
	}
	
	/**
	 * The typeName child names the runnable class, which needs a public constructor taking the
	 * job's Element. Without a LaunchMoments child, the empty list created at field initialisation
	 * is kept.
	 */
	protected void read( Element parent ) throws Throwable{
		super.read(parent);
		String className = GxXmlUtils.getChildNodeValue(parent, "typeName");
		Class klass = Class.forName( className );
		Constructor ctor = klass.getConstructor( new Class[]{Element.class} );
		m_Runnable = (IxRunnable) ctor.newInstance( new Object[]{parent} );
		Element launchingMomentsElement = GxXmlUtils.getFirstNamedChild( parent, "LaunchMoments" );
		if ( launchingMomentsElement != null ){
			m_LaunchMomentList = new GxActionLaunchMomentList(launchingMomentsElement);
		}
	}	
	
	public void addCondition( IxJobCondition condition ){
		m_Conditions.add(condition);
	}	
	
	public ArrayList getConditions(){
		return m_Conditions;
	}
	
	public ArrayList getOutboundConditions(){
		ArrayList conditions = new ArrayList();
		ArrayList followers = m_JobSet.getJobFollowers( this );
		Iterator it = followers.iterator();
		while ( it.hasNext() ){
			GxJob follower = (GxJob)it.next();
			IxJobCondition condition = follower.getConditionForJob( this );
			conditions.add( condition );
		}
		return conditions;
	}	
	
	// returns status as described in GxJobCondition
	public int getStatus() throws Throwable{
        if ( m_Completed )
        	return IxJobCondition.COMPLETED;
        if ( m_Running && m_Runnable.isRunning() )
        	return IxJobCondition.RUNNING;
        if ( m_Running && !m_Runnable.isRunning() )
        	return IxJobCondition.JUST_FINISHED;
    	// Reached only when the job is neither completed nor running, so the conditions decide.
    	// For a non-OR join, any MISSED returns MISSED at once, any WAITING gives WAITING, and
    	// otherwise the result is MET. With no conditions the result is MET.
    	int total=0, missed=0, met=0;
    	int jobStatus = IxJobCondition.MET;
        Iterator it = m_Conditions.iterator();
        while ( it.hasNext() ){
        	IxJobCondition condition = (IxJobCondition) it.next();
        	int status = condition.getStatus();
			// OR JOIN can be processed here in job status calculation
        	if ( getRunnable().isOrJoiner() ){
        		total++;
        		if (status==IxJobCondition.MET) met++;
        		else if (status==IxJobCondition.MISSED) missed++;
        	}
        	else{
	        	// if any condition has status 4 then the job should have that condition's result
	        	if ( status == IxJobCondition.MISSED ) return IxJobCondition.MISSED;
	        	if ( status == IxJobCondition.WAITING ) jobStatus = IxJobCondition.WAITING;
        	}
        }
		// OR-join example with three conditions: all missed gives MISSED; one met and two missed
		// gives MET; one met, one missed and one waiting gives WAITING, because not every
		// condition has settled yet.
		if ( getRunnable().isOrJoiner() && total>0 ){
			jobStatus = missed==total ? IxJobCondition.MISSED : 
				(met>0 && missed+met==total) ? IxJobCondition.MET : IxJobCondition.WAITING;
		}        
        return jobStatus;
	}

	public IxRunnable getRunnable(){
		return m_Runnable;
	}
	
	public Throwable getException(){
		return m_Exception;
	}

	/**
	 * Sets m_Running even for ignored or skipped jobs, so getStatus then judges them by the
	 * runnable's isRunning. In the FAIL case the exception is stored rather than thrown, and
	 * setResult keeps it.
	 */
	public void run() throws Throwable{
		m_Running = true;
		if ( !m_Ignore){
			if ( m_JobRunType==RUN_AS_USUAL ){
				// execute pre script
				if ( executePreScript() ){
					// run
					m_Runnable.run();
					// wait till is really running or breakpoint reaches
					int i = 0;
					while ( i<100000 && !m_Runnable.isRunning() ) i++;
				}
			}else if ( m_JobRunType==FAIL_BECAUSE_OF_INVALID_LAUNCH_MOMENT ){
				m_Exception = new GxInvalidLaunchMomentException(this);
			}else if ( m_JobRunType==SKIP ){
				
			}
		}
	}

    /**
     * Called with a predecessor job. It settles this job's condition on that predecessor, and if
     * the condition ends up MISSED, the job set marks this job's followers as missed too. It does
     * nothing when job is not one of this job's predecessors.
     */
    public void setConditions( GxJob job ) throws Throwable{
    	IxJobCondition condition = getConditionForJob(job);
    	if (condition != null){
    		condition.setResult();
    		if ( condition.getStatus() == IxJobCondition.MISSED ){
    			m_JobSet.markJobFollowersAsMissed(this); 
    		}
    	}
    }
	
	/**
	 * Clears running and marks the job completed before the checks, so getStatus returns COMPLETED
	 * from then on. An exception already stored by run, such as the invalid-launch-moment one, is
	 * kept instead of asking the runnable.
	 */
	public void setResult() throws Throwable{
		m_Running = false;
		m_Completed = true;
		// looking for an exception
		if( m_Exception == null ){
			try{
				getRunnable().checkForException();
			}catch (Throwable e){
				m_Exception = e;
			}
		}
		// execute post script
		if ( !m_Ignore && m_Exception == null && m_JobRunType==RUN_AS_USUAL ){
			executePostScript();
		}
	}
	
	/**
	 * Returns the first condition whose predecessor is the same object as job (compared by
	 * identity, not equals), or null if there is none.
	 */
	public IxJobCondition getConditionForJob( GxJob job ){
		Iterator it = m_Conditions.iterator();
    	while ( it.hasNext() ){
    		IxJobCondition condition = (IxJobCondition) it.next();
    		if ( condition.getPredecessor() == job ) return condition;
    	}	
		return null;
	}
	
	public String getName(){
		return m_Runnable.getName();
	}
	
	public String getTypeName(){
		return "action";
	}

	public void checkForCycles() throws Throwable{
		ArrayList jobChain = new ArrayList();
		jobChain.add(this);
		exploreJobChain( jobChain );
	}

	// a cycle that does not pass through the chain's first job is skipped here: it is found
	// when the check starts from one of its own jobs
	public void exploreJobChain( ArrayList jobChain ) throws Throwable{
		Iterator it = m_Conditions.iterator();
		while( it.hasNext() ){
			IxJobCondition condition = (IxJobCondition)it.next();
			GxJob job = condition.getPredecessor();
			if ( job == jobChain.get(0) ){
				// cycle found
				ArrayList revertedJobChain = GxUtils.revert( jobChain );
				throw new GxJobCycleFoundException( revertedJobChain ); 
			}else if ( !jobChain.contains(job) ){
				// A depth-first walk over predecessors. After each branch the chain is trimmed
				// back to its old size, so sibling branches start from the same path. For example,
				// if A waits on B and B waits on A, the walk from A builds [A, B], finds A as B's
				// predecessor, and throws with the chain passed through GxUtils.revert.
				int oldSize = jobChain.size();
				jobChain.add(job);
				job.exploreJobChain( jobChain );
				int newSize = jobChain.size();
				for ( int i=newSize; i>oldSize; i--) jobChain.remove(i-1);
			}
		}
	}
	
	/**
	 * Returns true when every condition has the given status, which includes the case of having no
	 * conditions.
	 */
	public boolean AreAllCondition(int conditionStatus){
		Iterator it = m_Conditions.iterator();
		while (it.hasNext()){
			IxJobCondition condition = (IxJobCondition)it.next();
			if (condition.getStatus() != conditionStatus) return false;
		}
		return true;
	}
	
	public boolean isReadyToStart() throws Throwable{

		if ( m_Ignore ) return true;

		// Ignored jobs are always ready. Otherwise, a valid launch moment makes the job ready with
		// its run type unchanged.
		boolean isReady =  m_LaunchMomentList.isValid();

		if( isReady ) return true;
		
		// invalid moment action: 0 - skip, 1 - fail, 2 - wait
		if ( m_LaunchMomentList.getInvalidMomentAction() == GxActionLaunchMomentList.GO_FURTHER) {
			m_JobRunType = SKIP;
			return true;
		}
		else if ( m_LaunchMomentList.getInvalidMomentAction() == GxActionLaunchMomentList.TREAT_AS_FAILED ){
			m_JobRunType = FAIL_BECAUSE_OF_INVALID_LAUNCH_MOMENT;
			return true;
		}
		else if ( m_LaunchMomentList.getInvalidMomentAction() == GxActionLaunchMomentList.WAIT){
			// in this case isReady always should be false 
			if ( m_LaunchMomentWaitingStartedAt==-1 ){
				// The first invalid poll under WAIT records the time and returns false. Later
				// polls return false until the timeout, given in seconds, has passed. For example,
				// with a timeout of 60 and a start time t, any poll at t+60000 ms or later expires
				// the wait and rechecks the moment once. It then either returns ready or marks the
				// job to fail, and both paths return true.
				m_LaunchMomentWaitingStartedAt = System.currentTimeMillis();
				return false;
			}else{
				long currentPollTime = System.currentTimeMillis();
				boolean isWaitTOExpired = m_LaunchMomentWaitingStartedAt+m_LaunchMomentList.getWaitTimeOut()*1000L <= currentPollTime;
				if(isWaitTOExpired){
					m_LaunchMomentList.ClearLastCustomFunctionPollMoment();
					isReady = m_LaunchMomentList.isValid();
					if ( isReady ) {
						return true;
					}
					else{
						m_JobRunType = FAIL_BECAUSE_OF_INVALID_LAUNCH_MOMENT;
					}
				}
				return isWaitTOExpired;
			}
		}
		else return true;
	}	
	
}
