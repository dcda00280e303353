/*
 * On its broadcast, asks the shared ScheduleManager to schedule alarms and then to update the
 * scheduled time, in that order.
 */
package com.brinono.alarm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brinono.alarm.ScheduleManager;

public class DateChangeReceiver extends BroadcastReceiver {

 @Override
 public void onReceive(Context context, Intent intent) {
	 
	 ScheduleManager.getInstance().scheduleAlarm(context);
	 ScheduleManager.getInstance().updateScheduledTime(context); 
	
 }
}
