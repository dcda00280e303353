/*
 * Keeps an ongoing stopwatch notification showing the persisted elapsed time.
 * runNotificationUpdate posts the notification and schedules a repeating one-second broadcast to
 * this class. Each broadcast reaches onReceive, which reads the shift and start time from Utils
 * again and posts a fresh notification under the same id. The elapsed time is computed as shift +
 * now - start, like the fragment does.
 */
package com.brinono.alarm.stopwatch;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.brinono.alarm.MainActivity;
import com.brinono.alarm.R;
import com.brinono.alarm.util.Utils;

import java.util.Locale;

public class StopwatchReceiver extends BroadcastReceiver {
	public static final int NOTIFICATION_ID = 12;
	private long shiftTime = 0;
	private long startTime = 0;
	private NotificationCompat.Builder nb;
	private NotificationManager m_notificationMgr;
	private Notification notification;
	public static final String FORMATTER = "%02d:%02d:%01d";
	private PendingIntent pi;

	public StopwatchReceiver() {
	}

	/**
	 * This builds the notification from the persisted times when the object is created.
	 * runNotificationUpdate later posts that prebuilt notification as it stands.
	 */
	public StopwatchReceiver(Context context) {
		this.shiftTime = Utils.getShiftStopWatch(context);
		this.startTime = Utils.getStartTimeStopWatch(context);
		Bundle bundle = new Bundle();
		bundle.putInt(MainActivity.TAB, 1);
		Intent notificationIntent = new Intent(context, MainActivity.class);
		// SINGLE_TOP together with the TAB extra set to 1 lets a tap return to an existing
		// MainActivity on the stopwatch tab.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notificationIntent.putExtras(bundle);
		this.nb = new NotificationCompat.Builder(context)
			.setSmallIcon(R.drawable.stopwatch_small)
			.setAutoCancel(true)
			.setTicker(getTime(this.shiftTime, System.currentTimeMillis(), this.startTime))
			.setContentText(getTime(this.shiftTime, System.currentTimeMillis(), this.startTime))
			.setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent, Intent.FLAG_ACTIVITY_NEW_TASK))
			.setWhen(System.currentTimeMillis())
			.setOngoing(true)
			.setAutoCancel(false)
			.setContentTitle(context.getString(R.string.stopwatch));
		this.notification = this.nb.build();
		this.m_notificationMgr = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Override
	public void onReceive(Context context, Intent intent) {		
		// A broadcast may reach a fresh instance, so everything is rebuilt from storage here
		// instead of relying on fields. Reusing NOTIFICATION_ID replaces the previous
		// notification.
		this.shiftTime = Utils.getShiftStopWatch(context);
		this.startTime = Utils.getStartTimeStopWatch(context);
		Intent notificationIntent = new Intent(context, MainActivity.class);
		this.nb = new NotificationCompat.Builder(context)
		.setSmallIcon(R.drawable.stopwatch_small)
		.setAutoCancel(true)
		.setTicker(getTime(this.shiftTime, System.currentTimeMillis(), this.startTime))
		.setContentText(getTime(this.shiftTime, System.currentTimeMillis(), this.startTime))
		.setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT))
		.setWhen(System.currentTimeMillis())
		.setOngoing(true)
		.setAutoCancel(false)
		.setContentTitle(context.getString(R.string.stopwatch));
		this.notification = this.nb.build();
		this.m_notificationMgr = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
		this.m_notificationMgr.notify(NOTIFICATION_ID, this.notification);
	}

	private String getTime(long shiftTime, long currentTime, long startTime) {
		long timeInMilliseconds = shiftTime + currentTime - startTime;
		// The math matches the fragment, e.g. 65432 ms gives "01:05:4".
		int dSec = (int) (timeInMilliseconds % 1000) / 100;
		timeInMilliseconds /= 1000;
		int seconds = (int) (timeInMilliseconds % 60);
		int minutes = (int) (timeInMilliseconds / 60);
		return String.format(Locale.getDefault(), FORMATTER, minutes, seconds, dSec);
	}
		
	public void createInfoNotification(String message, Context context) {
		this.m_notificationMgr.notify(NOTIFICATION_ID, this.notification);
	}
	
	private void hideNotification() {	
		if (m_notificationMgr != null) {
			this.m_notificationMgr.cancel(NOTIFICATION_ID);
		}
	}
	
	/**
	 * Any earlier alarm from this instance is cancelled first. The repeating alarm then fires
	 * right away and every 1000 ms on elapsed realtime, waking the device.
	 */
	public void runNotificationUpdate(Context context) {
		stopNotificationUpdate(context);
		createInfoNotification(getTime(this.shiftTime, System.currentTimeMillis(), this.startTime), context);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);		
		Intent intent = new Intent(context, StopwatchReceiver.class);
		pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), 1000, pi);
	}
	
	public void stopNotificationUpdate(Context context) {
		hideNotification();
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// pi is only set by runNotificationUpdate on this same instance, so another instance
		// cannot cancel the alarm through this check.
		if (pi != null) {
			alarmManager.cancel(pi);
		}		
	}

}
