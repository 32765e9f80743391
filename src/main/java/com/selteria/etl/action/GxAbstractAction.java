/*
 * Base for actions run inside an ETL: run skips everything while the ETL is terminating, otherwise
 * registers the action, logs its start and hands over to runAction. Steps gathered in m_Steps are
 * closed in the logger before the action itself when it ends. checkRowCount checks every step
 * against row-count constraints from the repository, merges step errors and warnings into the
 * action's own and throws on any error. A timeout either interrupts the action's thread or calls
 * terminateSoftly, which does nothing here.
 */
package com.selteria.etl.action;

import com.selteria.etl.GxEtlRunner;
import com.selteria.etl.util.GxRowCountConstraint;
import com.selteria.etl.util.GxUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Element;

public abstract class GxAbstractAction extends GxAbstractLoggedEvent implements IxAction
{

	protected ArrayList	m_Steps = new ArrayList();
	protected IxBatch	m_Parent;

	public GxAbstractAction() throws Throwable
	{
		super();
	}

	public GxAbstractAction(Element parent) throws Throwable
	{
		super(parent);
	}
	
	/**
	 * Final so the register-and-log order stays fixed; subclasses change behaviour through
	 * runAction.
	 */
	final public void run() throws Throwable
	{
		IxEtl etl = GxEtlRunner.getEtl();
		
		if (etl.isTerminating()) return;
		etl.addAction(this);
		this.logStart();
		this.runAction();
	}

	protected void runAction() throws Throwable
	{
		super.run();
	}

	public void logStart() throws Throwable
	{
		super.logStart();
		// The id comes from the logger sequence after the base logStart and before startAction, so
		// the logged start carries it.
		m_Id = GxEtlRunner.getEtl().getLogger().nextval();
		GxEtlRunner.getEtl().getLogger().startAction(this);
	}
	
	public void logEnd() throws Throwable
	{
		super.logEnd();
		for (Iterator i = this.getSteps().iterator(); i.hasNext();)
		{
			IxActionStep step = (IxActionStep)i.next();
			GxEtlRunner.getEtl().getLogger().closeActionStep(step);
		}
		
		GxEtlRunner.getEtl().getLogger().closeAction(this);
	}

	public ArrayList getSteps()
	{
		return m_Steps;
	}

	public String getOemCd() throws Throwable
	{
		return null;
	}

	public IxBatch getParent()
	{
		return m_Parent;
	}

	public void setParent(IxBatch parent)
	{
		m_Parent = parent;
	}
	
	public String getType()
	{
		return "ACTION";
	}

	/**
	 * Validates the row counts of all steps against their constraints,
	 * collects step errors and warnings and fails the action on error.
	 */
	public void checkRowCount() throws Throwable
	{
		boolean noErrors = true;
		String error = "";
		String warning = "";
		
		// Constraints are looked up by the upper-cased action name.
		ArrayList constraints = GxEtlRunner.getEtl().getLogger().getRowCountConstraints(this.getName().toUpperCase());
		
		for (Iterator i = this.getSteps().iterator(); i.hasNext();)
		{
			IxActionStep step = (IxActionStep)i.next();
			GxRowCountConstraint constraint = GxRowCountConstraint.findConstraint(constraints, step);
			// A step with no stored constraint gets a fresh one, which is validated but never
			// written back.
			if (constraint == null) constraint = new GxRowCountConstraint(step);
			// validate is called before the and, so every step is checked even after an earlier
			// step failed.
			noErrors = constraint.validate(step) && noErrors;

			if (GxUtils.notEmpty(step.getError()))
			{
				error += GxUtils.format("%s/%s: %s\n", step.getObjectName(), step.getName(), step.getError());
			}
			
			if (GxUtils.notEmpty(step.getWarning()))
			{
				warning += GxUtils.format("%s/%s: %s\n", step.getObjectName(), step.getName(), step.getWarning());
			}
		}

		// The text passed is the current error without trailing newlines, a newline if it was not
		// empty, then the step errors: "A\n" plus "T/s: x\n" gives "A\nT/s: x".
		if (GxUtils.notEmpty(error)) this.addError(GxUtils.addIfNotEmpty(GxUtils.rtrim(this.getError(), "\n"), "\n") + GxUtils.rtrim(error, "\n"));
		if (GxUtils.notEmpty(warning)) this.addWarning(GxUtils.addIfNotEmpty(GxUtils.rtrim(this.getWarning(), "\n"), "\n") + GxUtils.rtrim(warning, "\n"));

		// Any error, including one set before this check, throws here, and then no constraint is
		// updated.
		if (GxUtils.notEmpty(this.getError())) throw new GxRunnableFailureException(this, this.getError());

		// Only constraints loaded from the repository are written back.
		for (Iterator i = constraints.iterator(); i.hasNext();)
		{
			GxRowCountConstraint constraint = (GxRowCountConstraint)i.next();
			GxEtlRunner.getEtl().getLogger().updateRowCountConstraint(constraint);
		}
	}

	public void terminateOnTimeout()
	{
		if (this.getTimeout().getStopType() == GxTimeout.STOP_IMMEDIATELY)
		{
			this.terminateImmediately();
		}
		else if (this.getTimeout().getStopType() == GxTimeout.STOP_SOFTLY)
		{
			this.terminateSoftly();
		}
	}

	protected void terminateImmediately()
	{
		// Interrupts only while running and while the thread is alive.
		if (this.isRunning() && (m_Thread != null) && m_Thread.isAlive())
		{
			m_Thread.interrupt();
		}
	}
	
	protected void terminateSoftly()
	{
	}
	
}
