package com.brinono.alarm;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * Runs the main looper until what the loaders and query handlers do on their own threads shows.
 */
public final class UiWait {

	private UiWait() {
	}

	public static void until(Callable<Boolean> condition) throws Exception {
		// Wall-clock limit of 10 s, so a condition that never holds fails instead of hanging.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Delivers to the main thread what the other threads have posted before checking.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			// Gives the background threads real time to run.
			Thread.sleep(20);
		}
	}

	/** Lets the background threads finish what they were handed */
	public static void settle() throws Exception {
		// A fixed 10 rounds of about 20 ms each, with no condition to wait for.
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
