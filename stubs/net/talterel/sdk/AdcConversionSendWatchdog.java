/*
 * Stand-in for the ad SDK net.talterel.sdk: the conversion-send watchdog only keeps whether it runs
 * and logs each change; it sends nothing.
 */
package net.talterel.sdk;

import android.util.Log;

public final class AdcConversionSendWatchdog {
	private static final String TAG = "AdcConversionSendWatchdog";
	private static boolean running;

	private AdcConversionSendWatchdog() {
	}

	public static void start() {
		if (!running) {
			running = true;
			Log.d(TAG, "watchdog started");
		}
	}

	public static void stop() {
		if (running) {
			running = false;
			Log.d(TAG, "watchdog stopped");
		}
	}
}
