package com.selteria.etl.config;

import com.selteria.etl.action.IxRunnable;

/**
 * Public interface for fetching destinations where messages should be sent on various
 * events
 */

public interface IxMailConfig {
    /**
     * Retieve mail recipients that should receive the message with attachments
     *
     * @param filter    The filter that generated the event
     * @param eventType type of the event
     * @return semicolon (;) delimited list of recipients
     * @throws Throwable
     */

    public String getRecipientsWithAttachment(IxRunnable filter, String eventType) throws Throwable;

    /**
     * Retieve mail recipients that should receive the message without attachments
     *
     * @param filter    The filter that generated the event
     * @param eventType type of the event
     * @return semicolon (;) delimited list of recipients
     * @throws Throwable
     */

    public String getRecipientsWithoutAttachment(IxRunnable filter, String eventType) throws Throwable;
}
