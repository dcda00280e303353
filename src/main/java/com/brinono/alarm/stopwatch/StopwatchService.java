/*
 * A started service that keeps an ongoing stopwatch notification up to date. onStartCommand reads
 * the shift and start time that the fragment saved through Utils and posts the notification. It
 * then runs a main-thread handler loop that rewrites the content text every 100 ms as shift + now
 * - start. onDestroy cancels both the notification and the loop.
 */
package com.brinono.alarm.stopwatch;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.brinono.alarm.MainActivity;
import com.brinono.alarm.R;
import com.brinono.alarm.util.Utils;

import java.util.Locale;

public class StopwatchService extends Service {

	private static final String TAG = "StopwatchService";

	private static final int NOTIFICATION_ID = 1;
	
	private long shiftTime = 0;
	private long startTime = 0;
	
	private final long mFrequency = 100; 
	private final int TICK_WHAT = 2;
	
	private NotificationCompat.Builder nb;
	private NotificationManager m_notificationMgr;
	private Notification notification;
	
	public static final String FORMATTER = "%02d:%02d:%01d";

	// Refreshes the elapsed time shown in the ongoing notification
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message m) {			
			nb.setContentText(getTime(shiftTime, System.currentTimeMillis(), startTime));
			notification = nb.setOngoing(true)
						.setAutoCancel(false)
						.build();
			m_notificationMgr.notify(NOTIFICATION_ID, notification);			
			sendMessageDelayed(Message.obtain(this, TICK_WHAT), mFrequency);			
		}
	};
	
	private String getTime(long shiftTime, long currentTime, long startTime) {
		long timeInMilliseconds = shiftTime + currentTime - startTime;
		// This uses the same formatting as the fragment, e.g. 65432 ms gives "01:05:4".
		int dSec = (int) (timeInMilliseconds % 1000) / 100;
		timeInMilliseconds /= 1000;
		int seconds = (int) (timeInMilliseconds % 60);
		int minutes = (int) (timeInMilliseconds / 60);
		return String.format(Locale.getDefault(), FORMATTER, minutes, seconds, dSec);		
	}
	
	private final IBinder mBinder = new Binder() {
	    @Override
	    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
	        // This delegates straight to Binder and adds no custom transactions.
	        return super.onTransact(code, data, reply, flags);
	    }
	};
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "bound");
		return mBinder;
	}

	@Override
	public void onDestroy() {
		// Stopping the service clears the notification and ends the tick loop.
		hideNotification();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		shiftTime = Utils.getShiftStopWatch(this);
		startTime = Utils.getStartTimeStopWatch(this);
		// The manager must be set before createInfoNotification and the first tick. The tick runs
		// on this same main thread 100 ms later, so nb already exists when it fires.
		m_notificationMgr = ((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE));
		mHandler.sendMessageDelayed(Message.obtain(mHandler, TICK_WHAT), mFrequency);		
		createInfoNotification(this.getString(R.string.stopwatch));
		// START_STICKY asks the system to restart the service if it is killed. The times are then
		// read from storage again.
		return Service.START_STICKY;
	}

	/**
	 * This builds the notification first shown with the given message and keeps the builder in nb
	 * for the tick loop to update.
	 */
	public void createInfoNotification(String message) {
		Bundle bundle = new Bundle();
		bundle.putInt(MainActivity.TAB, 1);
		Intent notificationIntent = new Intent(this, MainActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notificationIntent.putExtras(bundle);
		this.nb = new NotificationCompat.Builder(this)
			.setSmallIcon(R.drawable.stopwatch_small)
			.setAutoCancel(true)
			.setTicker(message)
			.setContentText(message)
			.setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent, Intent.FLAG_ACTIVITY_NEW_TASK))
			.setWhen(System.currentTimeMillis())
			.setOngoing(true)
			.setAutoCancel(false)
			.setContentTitle(this.getString(R.string.stopwatch));
		this.notification = this.nb.build();
		m_notificationMgr.notify(NOTIFICATION_ID, this.notification);
	}

	public void hideNotification() {		
		m_notificationMgr.cancel(NOTIFICATION_ID);
		mHandler.removeMessages(TICK_WHAT);
	}
		
}
