/*
 * Holds the ETL graph as three job sets: main, on-error and finally. It reads them from one XML
 * file and runs them. read applies the graph configuration, fills each set from its named element
 * under the root, and then reads the mail configuration. exec either runs a single named job or
 * runs the whole graph: it validates all three sets, runs the main flow, runs the on-error flow if
 * the main flow throws, and always runs the finally flow. A single shared instance is created when
 * the class loads and is reached through getEtlGraphDefinition.
 */
package com.selteria.etl.graph;

import com.selteria.etl.GxEtlRunner;
import com.selteria.etl.config.IxConfig;
import com.selteria.etl.util.GxEncapsulatedException;
import com.selteria.etl.util.GxException;
import com.selteria.etl.util.GxUtils;
import com.selteria.etl.util.GxXmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Main container of an ETL graph definition. Everything is hold together inside this class -
 * its task and job lists as well as configuration data for them.
 */

public class GxEtlGraphDefinition {
    /**
     * Created when the class loads, and the constructor is protected, so callers share this one
     * instance.
     */
    protected static GxEtlGraphDefinition m_EtlGraphDefinition = new GxEtlGraphDefinition();
    protected GxJobSet m_MainJobSet;
    protected GxJobSet m_OnErrorJobSet;
    protected GxJobSet m_FinallyJobSet;

    public static GxEtlGraphDefinition getEtlGraphDefinition() {
        return m_EtlGraphDefinition;
    }

    protected GxEtlGraphDefinition() {
        m_MainJobSet = new GxJobSet(GxJobSet.MAIN_FLOW);
        m_OnErrorJobSet = new GxJobSet(GxJobSet.ON_ERROR_FLOW);
        m_FinallyJobSet = new GxJobSet(GxJobSet.FINALLY_FLOW);
    }

    public void read(String fileName, IxConfig config) throws Throwable {
        Document doc = GxXmlUtils.createDocument(fileName);
        GxGraphConfig.read(doc, config);
        Element root = doc.getDocumentElement();
        // should be <mainFlow>, <onErrorFlow> and <finallyFlow>
        readJobSet(root, "mainFlow", m_MainJobSet);
        readJobSet(root, "onErrorFlow", m_OnErrorJobSet);
        readJobSet(root, "finallyFlow", m_FinallyJobSet);
        GxGraphMailConfig.read(doc);
    }

    protected void readJobSet(Element parent, String jobSetName, GxJobSet jobSet) throws Throwable {
        Element element = GxXmlUtils.getFirstNamedChild(parent, jobSetName);
        jobSet.read(element);
    }

    public void exec() throws Throwable {
        // When the runner names a single action, only that job runs: no set is validated, and
        // neither the on-error nor the finally flow runs.
        String nameOfActionToRun = GxEtlRunner.getEtl().getActionToRun();
        if (GxUtils.notEmpty(nameOfActionToRun)) {
            GxJob jobToRun = findJobByName(nameOfActionToRun);
            jobToRun.run();
            if (jobToRun.getRunnable() != null) {
                // The job's runnable is waited for before setResult, so the result reflects the
                // finished run; a job without a runnable skips the wait.
                jobToRun.getRunnable().waitFor();
            }
            jobToRun.setResult();
            Throwable exception = jobToRun.getException();
            if (exception != null) {
                throw exception;
            }
            return;
        }
        // All three sets are validated before anything runs, so a problem in any of them stops the
        // run before the main flow starts.
        m_MainJobSet.validate();
        m_OnErrorJobSet.validate();
        m_FinallyJobSet.validate();
        try {
            m_MainJobSet.exec();
        } catch (Throwable e) {
            // The on-error flow runs before the wrapped original exception is thrown. If the
            // on-error flow itself throws, its exception replaces the original one, and the
            // finally flow still runs.
            m_OnErrorJobSet.exec();
            throw new GxEncapsulatedException(e);
        } finally {
            m_FinallyJobSet.exec();
        }
    }

    /**
     * The search order is main, then on-error, then finally, and a name found in an earlier set
     * hides the same name in a later one. Moving on depends on findJobByName throwing GxException
     * when the name is not found; if no set has the name, the exception from the finally set
     * propagates.
     */
    protected GxJob findJobByName(String name) throws Throwable {
        try {
            return m_MainJobSet.findJobByName(name);
        } catch (GxException e) {
            try {
                return m_OnErrorJobSet.findJobByName(name);
            } catch (GxException e2) {
                return m_FinallyJobSet.findJobByName(name);
            }
        }
    }
}
