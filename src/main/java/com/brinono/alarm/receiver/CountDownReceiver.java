/*
 * Schedules a one-shot countdown alarm and, when it fires, opens the countdown wake-up screen and
 * clears the countdown notification. startAlarm registers a broadcast to this same receiver with
 * the system alarm service; onReceive then runs under a partial wake lock, held only while it
 * launches the screen and cancels notification 11.
 */
package com.brinono.alarm.receiver;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;

import com.brinono.alarm.contdown.CountDownWakeUpScreen;

public class CountDownReceiver extends BroadcastReceiver {

	public static final String ONE_TIME = "onetime";
	// user constants
	public static final int NOTIFICATION_ID = 11; // a arbitrary ID of the
													// notification

	@SuppressLint("Wakelock")
	@Override
	public void onReceive(Context context, Intent intent) {
		PowerManager powerManager = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU, not the screen, running; it is released at the end of
		// this method.
		PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"YOUR TAG");
		// Acquire the lock
		wakeLock.acquire();

		Intent intentWakeUp = new Intent(context, CountDownWakeUpScreen.class);
		// NEW_TASK is needed to start an activity from a receiver's context; NO_HISTORY keeps the
		// screen out of the back stack once the user leaves it.
		intentWakeUp.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intentWakeUp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intentWakeUp);
		((NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE))
				.cancel(NOTIFICATION_ID);
		wakeLock.release();
	}

	public void startAlarm(Context context, long startTime, long duration) {
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, CountDownReceiver.class);
		// Request code 0 with an identical intent yields the same PendingIntent each time, so a
		// new call replaces any countdown already set.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		// Measured on the elapsed-realtime clock, which ignores wall-clock changes and counts
		// sleep, and it wakes the device; a duration of 60000 fires one minute from now.
		manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + duration, pendingIntent);
	}
}
