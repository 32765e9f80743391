package com.selteria.etl.util;

/**
 * Waits for running notifications to complete,
 * but no longer than a limited time.
 *
 * @see     GxAbstractNotifier
 *
 * @stereotype  thread
 */
public class GxNotificationWaitingThread extends Thread {

	/**
	 * Maximum total waiting time - 60 seconds.
	 */
	protected static long MAX_WAIT_TIME = 60000;

	/**
	 * In a cycle sleeps 0.25 second
	 * and waits until there are no running
	 * notifications or the maximum waiting
	 * time has passed.
	 */
	public void run() {
		long time = 0;

		while (GxAbstractNotifier.getRunningNow() > 0) {
			if (time >= MAX_WAIT_TIME)
				return;

			GxUtils.sleep(GxUtils.SLEEP_QUANT);
			time += GxUtils.SLEEP_QUANT;
		}
	}

}
