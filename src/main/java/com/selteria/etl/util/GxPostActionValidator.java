package com.selteria.etl.util;

import com.selteria.etl.action.IxPostValidatorAction;
import com.selteria.etl.action.IxRunnable;

/**
 * A validator that performs post session actions.
 *
 * @see GxAbstractValidator
 * @see IxPostValidatorAction
 */
public class GxPostActionValidator extends GxAbstractValidator {

	/**
	 * Default constructor.
	 *
	 * @exception Throwable
	 *            if something went wrong.
	 */
	public GxPostActionValidator() throws Throwable {
		super();
	}

	/**
	 * Casts the IxRunnable instance to IxPostValidatorAction and performs
	 * its post session actions. Reports incompatibility if the runnable
	 * is not an IxPostValidatorAction.
	 *
	 * @param runnable
	 *            ETL action to be validated.
	 *
	 * @exception Throwable
	 *            if something went wrong.
	 *
	 * @see IxPostValidatorAction#performPostSessionActions()
	 * @see GxAbstractValidator#reportIncompatibility(IxRunnable)
	 */
	public void validate(IxRunnable runnable) throws Throwable {
		try {
			IxPostValidatorAction action = (IxPostValidatorAction) runnable;

			action.performPostSessionActions();
		} catch (ClassCastException e) {

			// The runnable does not implement IxPostValidatorAction ...
			reportIncompatibility(runnable);
		}
	}

}
