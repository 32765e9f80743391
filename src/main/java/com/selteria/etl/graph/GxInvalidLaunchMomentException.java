/*
 * Error stored on a job whose launch moment was invalid; the message includes the job's name.
 */
package com.selteria.etl.graph;

import com.selteria.etl.util.GxException;
import com.selteria.etl.util.GxUtils;

public class GxInvalidLaunchMomentException extends GxException{

	public GxInvalidLaunchMomentException( GxJob job ){
		super( GxUtils.format("Launching moment is invalid for %s", job.getName()) );
	}
}
