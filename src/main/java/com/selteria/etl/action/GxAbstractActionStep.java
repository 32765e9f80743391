/*
 * A logged unit of work inside an action, holding its owning action, the name of the object it
 * works on and the succeeded and failed row counts that the action's row-count check validates.
 * Its start and end are recorded through the ETL logger.
 */
package com.selteria.etl.action;

import com.selteria.etl.GxEtlRunner;

public class GxAbstractActionStep extends GxAbstractLoggedEvent implements IxActionStep
{

	protected IxAction	m_Action;
	protected String	m_ObjectName = "";
	protected int		m_SucceedRows;
	protected int		m_FailedRows;

	public GxAbstractActionStep(IxAction action) throws Throwable
	{
		super();
		m_Action = action;
	}

	public String getObjectName()
	{
		return m_ObjectName;
	}

	public void setObjectName(String objectName)
	{
		m_ObjectName = objectName;
	}

	public int getSucceedRows() throws Throwable
	{
		return m_SucceedRows;
	}

	public void setSucceedRows(int count) throws Throwable
	{
		m_SucceedRows = count;
	}

	public int getFailedRows() throws Throwable
	{
		return m_FailedRows;
	}

	public void setFailedRows(int count) throws Throwable
	{
		m_FailedRows = count;
	}

	public IxAction getAction()
	{
		return m_Action;
	}
	
	public void logStart() throws Throwable
	{
		super.logStart();
		// The id is taken from the logger sequence before startActionStep, so the logged row
		// carries it.
		m_Id = GxEtlRunner.getEtl().getLogger().nextval();
		GxEtlRunner.getEtl().getLogger().startActionStep(this);
	}
	
	public void logEnd() throws Throwable
	{
		super.logEnd();
		GxEtlRunner.getEtl().getLogger().closeActionStep(this);
	}

	public String getType()
	{
		return "STEP";
	}

}
