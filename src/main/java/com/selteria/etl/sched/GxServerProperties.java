/*
 * Bundles the repository and notification settings into one definition. read and write pass each
 * part to the sub-definition helpers under that part's own PREFIX. populateConfig, validate and
 * isRunning delegate to the repository alone.
 */
package com.selteria.etl.sched;

import com.selteria.etl.config.IxConfig;
import com.selteria.etl.util.GxAbstractDefinition;

import org.w3c.dom.Element;

public class GxServerProperties extends GxAbstractDefinition {

    protected GxRepository m_Repository = new GxRepository();
    protected GxNotification m_Notification = new GxNotification();

    public GxServerProperties() {
    }

    public void read(Element parent) throws Throwable {
        super.read(parent);

        readSubDefinition(parent, m_Repository, GxRepository.PREFIX);
        readSubDefinition(parent, m_Notification, GxNotification.PREFIX);
    }

    public void write(Element parent) throws Throwable {
        super.write(parent);

        writeSubDefinition(parent, m_Repository, GxRepository.PREFIX);
        writeSubDefinition(parent, m_Notification, GxNotification.PREFIX);
    }

    /**
     * Notification settings are not added here; GxNotification builds its own config each time it
     * sends.
     */
    public void populateConfig(IxConfig config) {
        m_Repository.populateConfig(config);
    }

    public GxRepository getRepository() { return m_Repository; }

    public GxNotification getNotification() { return m_Notification; }

    public void validate() throws Throwable {
        m_Repository.validate();
    }

    public boolean isRunning() {
        return "true".equalsIgnoreCase(getRepository().getRunning());
    }

}
