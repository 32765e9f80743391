/*
 * Builds notification text for logged events and routes it to the abstract send method that
 * subclasses implement. postEvent and sendEvent both call generateMessage and then deliver twice:
 * once without attachments and once with the event's log files. The post variants pass sendNow
 * false and the send variants pass true. generateMessage reads m_MailConfig, which this class
 * never assigns, so a subclass must set it first. A static counter, changed under a shared lock,
 * tracks notifiers running now.
 */
package com.selteria.etl.util;

import com.selteria.etl.action.IxLoggedEvent;
import com.selteria.etl.config.IxConfig;
import com.selteria.etl.config.IxMailConfig;

public abstract class GxAbstractNotifier implements IxNotifier {
	protected IxConfig m_Config;
	protected String m_Prefix;
	protected IxMailConfig m_MailConfig;
	/**
	 * volatile lets getRunningNow read the count without taking the lock.
	 */
	protected static volatile int m_RunningNow = 0; // Number of notifiers running now
	protected static Object m_SyncRoot = new Object();  // Synchronization object
	
	public GxAbstractNotifier () throws Throwable {
	}
	
	public void initialize (IxConfig config, String prefix) throws Throwable {
		m_Config = config;
		m_Prefix = prefix;
	}
	
    public void postMessage (String recipients, String subject, String message) throws Throwable {
        send (recipients, subject, message, null, false);
    }

    public void postMessage (String recipients, String subject, String message, String fileList) throws Throwable {
        send (recipients, subject, message, fileList, false);
    }

    public void sendMessage (String recipients, String subject, String message) throws Throwable {
        send (recipients, subject, message, null, true);
    }

    public void sendMessage (String recipients, String subject, String message, String fileList) throws Throwable {
        send (recipients, subject, message, fileList, true);
    }
    
    protected abstract void send (String recipients, String subject, String message, String fileList, boolean sendNow) throws Throwable;

    public void sendEvent (IxLoggedEvent loggedEvent, String eventType) throws Throwable {
        MessageProps msg = generateMessage (loggedEvent, eventType);
        // Both calls are made whether or not either recipient list is empty; what an empty list
        // does is up to send.
        sendMessage (msg.recipientsWithoutAttachment, msg.subject, msg.message, null);
        sendMessage (msg.recipientsWithAttachment, msg.subject, msg.message, msg.fileList);
    }

    public void postEvent (IxLoggedEvent loggedEvent, String eventType) throws Throwable  {
        MessageProps msg = generateMessage (loggedEvent, eventType);
        postMessage (msg.recipientsWithoutAttachment, msg.subject, msg.message, null);
        postMessage (msg.recipientsWithAttachment, msg.subject, msg.message, msg.fileList);
    }

    public MessageProps generateMessage (IxLoggedEvent loggedEvent, String eventType) throws Throwable {
        MessageProps msg = new MessageProps();
        msg.recipientsWithoutAttachment = m_MailConfig.getRecipientsWithoutAttachment (loggedEvent, eventType);
        msg.recipientsWithAttachment = m_MailConfig.getRecipientsWithAttachment (loggedEvent, eventType);
        String[] logFileNames = loggedEvent.getLogFileNames();
        // Names are joined with separators, e.g. a.log and b.log give "a.log;b.log;" before the
        // rtrim call with ";".
        for (int i = 0; i < logFileNames.length; i++) {
            msg.fileList += logFileNames[i] + ";";
        }
        msg.fileList = GxUtils.rtrim (msg.fileList, ";");
        String code = loggedEvent.isSuccess()? "SUCCESS": "FAILURE";
        // E.g. name "Load", type "ACTION", START, success: "Load action start SUCCESS message".
        msg.subject = GxUtils.format ("%s %s %s %s message", loggedEvent.getName(), loggedEvent.getType().toLowerCase(), eventType.toLowerCase(), code);
        // A failed event prefixes "UN", giving UNSUCCESSFULLY. Event types other than START or
        // STOP are inserted as they are.
        msg.message = GxUtils.format ("%s %s %s %sSUCCESSFULLY", loggedEvent.getName(), loggedEvent.getType().toLowerCase(),
                                      "START".equalsIgnoreCase (eventType)? "started": "STOP".equalsIgnoreCase (eventType)? "finished": eventType, loggedEvent.isSuccess()? "": "UN");
        // An ID of 0 is left out, so the line reads "(start time=...)".
        msg.message += "\n(" + (loggedEvent.getId() != 0? "ID=" + loggedEvent.getId() + ", ": "");
        msg.message += "start time=" + loggedEvent.getStartTime();
        // A stop time is added only for STOP events.
        if ("STOP".equalsIgnoreCase (eventType)) msg.message += ", stop time=" + loggedEvent.getEndTime();
        msg.message += ")";
        if (GxUtils.notEmpty (loggedEvent.getCustomMessage()))
            msg.message += "\n\n" + loggedEvent.getCustomMessage();
        if (GxUtils.notEmpty (loggedEvent.getBriefError())) {
            msg.message += "\n\nERRORS:\n" + loggedEvent.getBriefError();
            // The log-file hint appears only when there are errors and at least one log file.
            if (GxUtils.notEmpty (msg.fileList))
                msg.message += "\n\nSee log file(s) for details.";
        }
        if (GxUtils.notEmpty (loggedEvent.getWarning()))
            msg.message += "\n\nWARNINGS:\n" + loggedEvent.getWarning();
        return msg;
    }

	/**
	 * Fields start as "" so generateMessage can append to fileList without producing "null".
	 */
	protected class MessageProps {
	    String recipientsWithAttachment = "";
	    String recipientsWithoutAttachment = "";
	    String subject = "";
	    String message = "";
	    String fileList = "";
	}

    public static int getRunningNow () {
    	return m_RunningNow;
    }
    
    /**
     * The addition is done under m_SyncRoot so concurrent updates do not lose counts.
     */
    public static void updateRunningNow (int delta) {
        synchronized (m_SyncRoot) {
            m_RunningNow += delta;
        }
    }
}
