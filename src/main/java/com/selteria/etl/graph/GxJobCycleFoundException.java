package com.selteria.etl.graph;

import com.selteria.etl.util.GxException;
import com.selteria.etl.util.IxPlannedException;

import java.util.ArrayList;
import java.util.Iterator;

/**
 This exception is fired in case cycle is found during pre check of ETL job set
*/
public class GxJobCycleFoundException extends GxException implements IxPlannedException{
	
	protected ArrayList m_JobChain;

	// job chain - array of jobs
	// job chain is composed from beginning to the end
	// first element is beginning of the chain, last one is the end
	// jobChain.get(jobChain.size()-1) calls to jobChain.get(0) 
	public GxJobCycleFoundException( ArrayList jobChain ){
		super( composeErrorMessage(jobChain)  );
		// Keeps the caller's list itself, so later changes to it show here.
		m_JobChain = jobChain;
	}
	
	public ArrayList getJobChain(){
		return m_JobChain;
	}
	
	/**
	 * Names are joined with ", " in chain order. For example, jobs A and B give "Actions A, B make
	 * up cycle".
	 */
	protected static String composeErrorMessage( ArrayList jobChain ){
		StringBuffer sb = new StringBuffer();
		sb.append( "Actions " );
		Iterator it = jobChain.iterator();
		while ( it.hasNext() ){
			GxJob job = (GxJob)it.next();
			sb.append( job.getName() );
			if (it.hasNext()) sb.append(", ");
		}
		sb.append( " make up cycle" );
		return sb.toString();
	}
	
}
