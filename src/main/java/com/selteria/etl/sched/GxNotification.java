/*
 * Sends e-mail when the repository connection is lost or comes back. notifyOnFailure and
 * notifyOnRestore each build a title and body and pass them to sendNotification. That method fills
 * a fresh config from the SMTP host and sender fields and posts through a new GxEmailNotifier to
 * m_Recipients. Flags and the delay are held as strings and interpreted by the typed accessors
 * when read.
 */
package com.selteria.etl.sched;

import com.selteria.etl.config.GxSimpleConfig;
import com.selteria.etl.config.IxConfig;
import com.selteria.etl.util.GxAbstractDefinition;
import com.selteria.etl.util.GxEmailNotifier;
import com.selteria.etl.util.GxUtils;
import com.selteria.etl.util.GxXmlUtils;

import java.sql.Timestamp;

public class GxNotification extends GxAbstractDefinition {

    public static final String PREFIX = "Notification";

    /**
     * Kept as text; isNotifyOnShutdown and isNotifyOnRestore treat only a case-insensitive "true"
     * as on, so null or any other value means off.
     */
    protected String m_NotifyOnShutdown = "true";
    protected String m_NotifyOnRestore = "false";
    protected String m_TimeWhenNotify = "300";
    protected String m_Recipients = "";
    protected String m_FromAddr = "";
    protected String m_SmtpHost = "";

    public GxNotification() {
    }

    public boolean isNotifyOnShutdown() { return "true".equalsIgnoreCase(m_NotifyOnShutdown); }

    public String getNotifyOnShutdown() { return m_NotifyOnShutdown; }

    public void setNotifyOnShutdown(String notifyOnShutdown) { m_NotifyOnShutdown = notifyOnShutdown; }

    public boolean isNotifyOnRestore() { return "true".equalsIgnoreCase(m_NotifyOnRestore); }

    public String getNotifyOnRestore() { return m_NotifyOnRestore; }

    public void setNotifyOnRestore(String notifyOnRestore) { m_NotifyOnRestore = notifyOnRestore; }

    public String getTimeWhenNotify() { return m_TimeWhenNotify; }

    /**
     * The text is read as seconds, with Integer.MAX_VALUE given to GxUtils.parseInt as the
     * fallback. 1000L widens to long before the multiply, so even that fallback gives a value
     * without int overflow; "300" yields 300000.
     */
    public long getTimeWhenNotifyInMs() { return GxUtils.parseInt(m_TimeWhenNotify, Integer.MAX_VALUE) * 1000L; }

    public void setTimeWhenNotify(String timeWhenNotify) { m_TimeWhenNotify = timeWhenNotify; }

    public String getRecipients() { return m_Recipients; }

    public void setRecipients(String recipients) { m_Recipients = recipients; }

    public String getFromAddr() { return m_FromAddr; }

    public void setFromAddr(String fromAddr) { m_FromAddr = fromAddr; }

    public String getSmtpHost() { return m_SmtpHost; }

    public void setSmtpHost(String smtpHost) { m_SmtpHost = smtpHost; }

    public void notifyOnFailure(Timestamp failureDetectedAt, String errorMessage) throws Throwable {
        String title = "GS ETLRunner Server repository connection UNAVAILABLE";
        String body = GxUtils.format("GS ETLRunner Server repository connection become UNAVAILABLE at %s\n\nError message:\n%s",
                GxUtils.formatDateTime(failureDetectedAt), errorMessage);

        sendNotification(title, body);
    }

    public void notifyOnRestore(Timestamp failureDetectedAt) throws Throwable {
        String title = "GS ETLRunner Server repository connection RESTORED";
        // The restore moment is taken from the clock at send time, while the failure moment comes
        // from the caller.
        String body = GxUtils.format("GS ETLRunner Server repository connection RESTORED at %s after becoming unavailable at %s",
                GxUtils.formatDateTime(GxUtils.now()), GxUtils.formatDateTime(failureDetectedAt));

        sendNotification(title, body);
    }

    /**
     * A new notifier and config are built for every message, so a changed host, sender or
     * recipient list applies to the next send. populateConfig must run first so its PREFIX keys
     * are in place when initialize gets the same PREFIX.
     */
    protected void sendNotification(String title, String body) throws Throwable {
        GxEmailNotifier notifier = new GxEmailNotifier();
        IxConfig config = new GxSimpleConfig();

        populateConfig(config);
        notifier.initialize(config, PREFIX);
        notifier.postMessage(m_Recipients, title, body);
    }

    public void populateConfig(IxConfig config) throws Throwable {
        config.set(PREFIX + ".smtp_host", m_SmtpHost);
        config.set(PREFIX + ".from", m_FromAddr);
        config.setObject(PREFIX + ".dom_config", GxXmlUtils.createDocument());
    }

}
