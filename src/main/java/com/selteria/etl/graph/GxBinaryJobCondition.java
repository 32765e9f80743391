/*
 * Links an owner job to a predecessor job together with the predecessor result that the owner
 * needs: success, failure or mere completion. setResult records the predecessor's outcome, and
 * getStatus turns the recorded and desired results into waiting, met or missed. A status set from
 * outside takes precedence over that computed value. The WAITING, MET and MISSED values are not
 * declared here and come through the implemented interface.
 */
package com.selteria.etl.graph;

public class GxBinaryJobCondition implements IxJobCondition {
    protected static final int SUCCESS = 0;
    protected static final int FAILURE = 1;
    protected static final int COMPLETION = 2;
    protected static final int UNKNOWN = -1;

    protected GxJob m_Owner;
    protected GxJob m_Predecessor;
    protected int m_DesiredResult;
    protected int m_ActualResult;
    /**
     * UNKNOWN means no status has been forced, so getStatus computes one.
     */
    protected int m_Status = UNKNOWN;
    protected int m_DelayAfterPredecessorStart = 0;
    protected boolean m_DelayedAfterStart = false;

    /**
     * The constructor is protected, so this factory is the way to build a condition; it also
     * registers the new condition with the owner.
     */
    public static GxBinaryJobCondition create(GxJob owner, GxJob predecessor, int result) throws Throwable {
        GxBinaryJobCondition condition = new GxBinaryJobCondition(owner, predecessor, result);
        owner.addCondition(condition);
        return condition;
    }

    protected GxBinaryJobCondition(GxJob owner, GxJob predecessor, int result) throws Throwable {
        m_Owner = owner;
        m_Predecessor = predecessor;
        m_DesiredResult = result;
        m_ActualResult = UNKNOWN;
    }

    public void setResult() throws Throwable {
        // The predecessor counts as SUCCESS only if its runnable reports success and the job holds
        // no exception; a failed pre- or post-script therefore makes it FAILURE.
        m_ActualResult = (m_Predecessor.getRunnable().isSuccess() && m_Predecessor.getException() == null) ? SUCCESS : FAILURE;
    }

    public void setStatus(int status) {
        m_Status = status;
    }

    /**
     * Until setResult has run, the status is WAITING. For example, desired FAILURE with actual
     * SUCCESS gives MISSED, while desired COMPLETION gives MET for either result.
     */
    public int getStatus() {
        if (m_Status != UNKNOWN) return m_Status;
        if (m_ActualResult == UNKNOWN) return WAITING;
        return (m_DesiredResult == COMPLETION || m_DesiredResult == m_ActualResult) ? MET : MISSED;
    }

    public void setOwner(GxJob owner) {
        // Moving the condition relies on getConditions returning each owner's live collection, so
        // the old owner drops the condition and the new one gains it.
        m_Owner.getConditions().remove(this);
        m_Owner = owner;
        m_Owner.getConditions().add(this);
    }

    public GxJob getOwner() {
        return m_Owner;
    }

    public GxJob getPredecessor() {
        return m_Predecessor;
    }

    public void setPredecessor(GxJob predecessor) {
        m_Predecessor = predecessor;
    }

    public int getDesiredResult() {
        return m_DesiredResult;
    }

    public int getDelayAfterPredecessorStart() {
        return m_DelayAfterPredecessorStart;
    }

    public void setDelayAfterPredecessorStart(int delayAfterPredecessorStart) {
        m_DelayAfterPredecessorStart = delayAfterPredecessorStart;
        // The flag is set even for a delay of 0, so hasDelayAfterStart tells an explicit zero
        // delay apart from no delay.
        m_DelayedAfterStart = true;
    }

    public boolean hasDelayAfterStart() {
        return m_DelayedAfterStart;
    }
}
