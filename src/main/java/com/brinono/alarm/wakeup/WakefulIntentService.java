/*
 * A receiver takes the shared partial wake lock with acquireStaticLock before starting the
 * service, and onHandleIntent releases one hold once the intent is handled. The lock is created
 * once, on first use, inside a synchronized method. Because it is reference counted, each acquire
 * needs its own release.
 */
package com.brinono.alarm.wakeup;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * An IntentService that keeps the phone awake from the moment a receiver takes the static lock until the intent is
 * handled.
 */
public abstract class WakefulIntentService extends IntentService {

	private static final String LOCK_NAME_STATIC = "com.brinono.alarm:WakefulIntentService";

	private static PowerManager.WakeLock lockStatic = null;

	public WakefulIntentService(String name) {
		super(name);
	}

	public static void acquireStaticLock(Context context) {
		getLock(context).acquire();
	}

	synchronized private static PowerManager.WakeLock getLock(Context context) {
		if (lockStatic == null) {
			PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME_STATIC);
			// With reference counting, two acquires, for example two alarms firing before either
			// is handled, keep the CPU awake until both releases have happened.
			lockStatic.setReferenceCounted(true);
		}
		return lockStatic;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		PowerManager.WakeLock lock = getLock(this);
		// Releasing a reference-counted lock whose count is already zero throws, so an intent
		// started without acquireStaticLock is skipped here.
		if (lock.isHeld()) {
			lock.release();
		}
	}
}
