package com.selteria.etl.util;

/**
 * Native class.
 */
public class GxNative {

	static {
		System.loadLibrary("EtlRunner");
	}

	/**
	 * Kills the offsprings of the given process.
	 *
	 * @param	parentPID
	 *			Parent process identification value.
	 */
	public native void killOffsprings(long parentPID);

	/**
	 * Test.
	 *
	 * @param args
	 *            Not used.
	 * @throws Throwable
	 *            If something went wrong.
	 */
	public static void main(String[] args) throws Throwable {
		new GxNative().killOffsprings(2024);
	}

}
