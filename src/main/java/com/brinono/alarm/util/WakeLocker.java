/*
 * Holds one static full wake lock that also turns the screen on. acquire releases any lock it
 * holds before taking a new one, and release does nothing harmful when no lock is held.
 */
package com.brinono.alarm.util;

import android.content.Context;
import android.os.PowerManager;

/**
 * Holds the wake lock that turns the screen on while an alarm rings.
 */
public abstract class WakeLocker {

	private static PowerManager.WakeLock wakeLock;

	@SuppressWarnings("deprecation")
	public static void acquire(Context context) {
		// Dropping the previous lock first means repeated calls never leave an older lock held.
		release();
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, "com.brinono.alarm:WakeLocker");
		wakeLock.acquire();
	}

	public static void release() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		wakeLock = null;
	}
}
