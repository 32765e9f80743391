package com.selteria.etl.action;

/**
 * Implemented by actions that perform additional work after the ETL session.
 */
public interface IxPostValidatorAction
{
	void performPostSessionActions() throws Throwable;
}
