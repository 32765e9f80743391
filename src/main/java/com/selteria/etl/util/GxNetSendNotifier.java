package com.selteria.etl.util;

import com.selteria.etl.config.GxXmlMailConfig;
import com.selteria.etl.config.IxConfig;

/**
 * Network messanger entity in <i>ETL</i>.<br>
 *
 * It provides an ability to address recipients
 * with a text of notifications.
 *
 * @see         GxAbstractNotifier
 */
public class GxNetSendNotifier extends GxAbstractNotifier {

	protected IxConfig m_Config;

	protected String m_Prefix;
	protected String m_ConfigFile;

	/**
	 * Constructor.
	 *
	 * @exception   Throwable
	 *              If something went wrong.
	 */
	public GxNetSendNotifier() throws Throwable {
		super();
	}

	/**
	 * Initializes the notifier with a record
	 * from the configuration file that starts
	 * from the supplied prefix and ends with
	 * the <em>.net_send_config_file</em> string.
	 *
	 * @param   config
	 *          The <i>ETL</i> setup parameters.
	 *
	 * @param   prefix
	 *          The prefix for the configuration parameters.
	 *
	 * @see     GxXmlMailConfig#GxXmlMailConfig(String)
	 */
	public void initialize(IxConfig config, String prefix) throws Throwable {
		super.initialize(config, prefix);

		m_ConfigFile = config.get(prefix + ".net_send_config_file", "net_send.xml");

		m_MailConfig = new GxXmlMailConfig(m_ConfigFile);
	}

	/**
	 * Sends the network message.
	 *
	 * @param   recipients
	 *          The recipients separated by semicolons.
	 *
	 * @param   subject
	 *          The subject line of message.
	 *
	 * @param   message
	 *          The body text.
	 *
	 * @param   fileList
	 *          Not used.
	 *
	 * @param   waitFor
	 *          If <code>true</code> then sends sequentially,
	 *          if <code>false</code> then sends in background threads.
	 *
	 * @exception   Throwable
	 *              If something went wrong.
	 */
	synchronized protected void send(String recipients, String subject, String message, String fileList, boolean waitFor) throws Throwable {
		String[] recipientArr = GxUtils.decomposeWithSeparator(recipients, ";");

		if (recipientArr.length == 0)
			return;

		String messageText = subject + "\n\n" + message;

		for (int i = 0; i < recipientArr.length; i++) {
			String recipient = recipientArr[i];

			// Counted before any sender thread starts, so GxNotificationWaitingThread waits for it.
			updateRunningNow(1);
			if (waitFor) {
				perform(recipient, messageText);
			} else {
				synchronized (this) {
					Thread thread = new Thread(new Sender(recipient, messageText));

					thread.start();
				}
			}
		}
	}

	/**
	 * Performs notification.
	 */
	public void perform(String recipient, String messageText) {
		try {
			GxUtils.netSend(recipient, messageText);
		} catch (Throwable e) {
			throw new GxEncapsulatedException(e);
		} finally {
			updateRunningNow(-1);
		}
	}

	/**
	 * Sends a message to a single recipient
	 * in a separate thread.
	 */
	protected class Sender implements Runnable {

		protected String m_Recipient;
		protected String m_MessageText;

		/**
		 * Constructs an instance of this class with
		 * a given recipient and message text.
		 */
		public Sender(String recipient, String messageText) {
			m_Recipient = recipient;
			m_MessageText = messageText;
		}

		/**
		 * Sends the message to the recipient.
		 */
		public void run() {
			perform(m_Recipient, m_MessageText);
		}

	}
}
