/*
 * Works out when each active alarm stored in the content provider should next fire, picks the
 * earliest, and arms one wake-up broadcast for it through AlarmManager. scheduleAlarm reads the
 * active rows and turns each into an absolute time, either from its weekly repeat days or from a
 * daily one-off time, shifted by any snooze. It then writes that time back to the chosen row,
 * shows an ongoing notification, toasts the time left, cancels every pending alarm and sets the
 * new one. updateScheduledTime runs the same computation but only refreshes the notification and
 * the broadcast. Both methods end by broadcasting the next-alarm text on
 * AlarmFragment.UPDATE_TIME.
 */
package com.brinono.alarm;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.brinono.alarm.db.AlarmColumns;
import com.brinono.alarm.db.AlarmQuery;
import com.brinono.alarm.model.AlarmObject;
import com.brinono.alarm.receiver.AlarmReciever;
import com.brinono.alarm.settings.ListPreferenceDays;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Singleton reached through getInstance; the index of the chosen alarm is kept in shared state
 * between calls.
 */
public class ScheduleManager {

	/**
	 * volatile is what makes the double-checked locking in getInstance publish a fully constructed
	 * object to other threads.
	 */
	private static volatile ScheduleManager instance = null;
	final SimpleDateFormat sdfShort = new SimpleDateFormat("EEE", Locale.ENGLISH);// short day ex. Mon
	/**
	 * Formats the next alarm as a short weekday and a 24-hour time in the device locale, e.g. "Mon
	 * 07:30".
	 */
	final SimpleDateFormat sdf = new SimpleDateFormat("EEE HH:mm", Locale.getDefault());
	private NotificationManager m_notificationMgr;
	private NotificationCompat.Builder nb;
	/**
	 * Used both as the notification ID and as the request code of the notification's content
	 * PendingIntent, so hideNotification removes exactly what showNotification posted.
	 */
	private static final int NOTIFICATION_ID_ALARM = 24;// The number to uniquely identify the alarm notification
	/**
	 * Holds the last PendingIntent handed to AlarmManager by startAlarm.
	 */
	private PendingIntent pi;
	/**
	 * Index into the per-call array of the alarm with the earliest time; both public methods
	 * overwrite it on each scan.
	 */
	private int position = 0; // The position of the next alarm in the list of alarms ex. 1st alarm, 2nd alarm etc.

	/**
	 * Private so the only way to get an instance is getInstance.
	 */
	private ScheduleManager() {

	}

	public static ScheduleManager getInstance() {
		//double-checked locking in order to make this class synchronized
		ScheduleManager localInstance = instance;
		// The volatile field is read once into a local, so the common path after creation costs a
		// single volatile read.
		if (localInstance == null) {
			synchronized (ScheduleManager.class) {
				localInstance = instance;
				// Re-checked inside the lock so two threads racing on the first call cannot both
				// construct an instance.
				if (localInstance == null) {
					instance = localInstance = new ScheduleManager();
				}
			}
		}
		return localInstance;
	}

	public void scheduleAlarm(Context context) {

		ScheduleObject[] arr = null;
		String nextAlarmString = null;
		String timeRemainingString = null;

		// Only rows whose IS_ACTIVE column equals "1" take part; an empty result takes the else
		// branch that cancels alarms and clears the notification.
		Cursor cursor = context.getContentResolver().query(AlarmObject.CONTENT_URI, AlarmQuery.PROJECTION, AlarmColumns.IS_ACTIVE + "=?", new String[] { "1" }, null);
		if (cursor != null && cursor.moveToFirst()) {

			// One slot per row, filled by cursor position, so slot i always describes row i.
			arr = new ScheduleObject[cursor.getCount()];
			Calendar calendar;
			do {

				// A fresh calendar at the current moment for every row; the one-off branch edits
				// this instance directly.
				calendar = Calendar.getInstance(Locale.getDefault());
				calendar.setFirstDayOfWeek(Calendar.MONDAY);

				String id = cursor.getString(cursor.getColumnIndex(AlarmColumns._ID.getName()));
				String time = cursor.getString(cursor.getColumnIndex(AlarmColumns.TIME.getName()));
				String repeat = cursor.getString(cursor.getColumnIndex(AlarmColumns.REPEAT.getName()));
				int isSnoozed = cursor.getInt(cursor.getColumnIndex(AlarmColumns.IS_SNOOZED.getName()));
				String snoozedDuration = cursor.getString(cursor.getColumnIndex(AlarmColumns.SNOOZE_DURATION.getName()));
				long extraTime = cursor.getLong(cursor.getColumnIndex(AlarmColumns.EXTRA_TIME.getName()));

				String[] arrayTime;
				try {
					arrayTime = time.split(":");
				} catch (Exception e) {
					arrayTime = "08:00".split(":"); // fall back to 08:00 when the time can't be read
				}
				// Parses the "HH:mm" parts, e.g. "07:30" gives hour 7 and minute 30.
				int hour = Integer.valueOf(arrayTime[0]);
				int minute = Integer.valueOf(arrayTime[1]);

				if (repeat != null && !TextUtils.isEmpty(repeat)) {
					// repeat holds day tokens joined by ListPreferenceDays.SEPARATOR; each token
					// is matched against the resource array pref_days_values, whose entries 0 to 6
					// map to Monday through Sunday.
					String[] arrDays = repeat.split(ListPreferenceDays.SEPARATOR);
					long[] arrayOfDays = new long[arrDays.length];
					for (int i = 0; i < arrDays.length; i++) {

						int day = 0;
						String[] arrDaysValues = context.getResources().getStringArray(R.array.pref_days_values);
						if (arrDays[i].equals(arrDaysValues[0])) {
							day = Calendar.MONDAY;
						} else if (arrDays[i].equals(arrDaysValues[1])) {
							day = Calendar.TUESDAY;
						} else if (arrDays[i].equals(arrDaysValues[2])) {
							day = Calendar.WEDNESDAY;
						} else if (arrDays[i].equals(arrDaysValues[3])) {
							day = Calendar.THURSDAY;
						} else if (arrDays[i].equals(arrDaysValues[4])) {
							day = Calendar.FRIDAY;
						} else if (arrDays[i].equals(arrDaysValues[5])) {
							day = Calendar.SATURDAY;
						} else if (arrDays[i].equals(arrDaysValues[6])) {
							day = Calendar.SUNDAY;
						}

						// Alarm time on this day of the current week
						calendar = Calendar.getInstance(Locale.GERMANY);
						// With Monday as first day, setting DAY_OF_WEEK moves to that weekday
						// inside the Monday-to-Sunday week containing today, e.g. on a Wednesday
						// "Monday" resolves two days back, a past time.
						calendar.setFirstDayOfWeek(Calendar.MONDAY);
						calendar.set(Calendar.DAY_OF_WEEK, day);
						calendar.set(Calendar.HOUR_OF_DAY, hour);
						calendar.set(Calendar.MINUTE, minute);
						calendar.set(Calendar.SECOND, 0);

						if (isSnoozed != 0) {
							// Snooze shift is extraTime milliseconds plus duration minutes times
							// snooze count, e.g. duration "5", snoozed twice, extraTime 0 gives
							// 5*2*60*1000 = 600000 ms, ten minutes later; the sum is built in int
							// arithmetic.
							calendar.add(Calendar.MILLISECOND, (int) extraTime + Integer.valueOf(snoozedDuration) * isSnoozed * 60 * 1000);
						}
						arrayOfDays[i] = calendar.getTimeInMillis();
					}

					// Find the next alarm
					calendar = Calendar.getInstance(Locale.getDefault());
					int tempPosition = -1;
					// Takes the first entry, in the order the days appear in repeat, whose time is
					// still after now.
					for (int i = 0; i < arrayOfDays.length; i++) {
						if (arrayOfDays[i] > calendar.getTimeInMillis()) {
							tempPosition = i;
							break;
						}
					}

					// We didn't find any alarm, so we assume that the next alarm will go of next week
					if (tempPosition == -1) {
						// When every listed day has passed this week, the first listed day is
						// moved one week on, e.g. repeat "Mon,Wed" checked on Friday gives next
						// Monday.
						calendar.setTimeInMillis(arrayOfDays[0]);
						calendar.add(Calendar.WEEK_OF_YEAR, 1);
					} else {
						calendar.setTimeInMillis(arrayOfDays[tempPosition]);
					}

				} else {
					// One-off alarm: today's date at the stored hour and minute.
					calendar.set(Calendar.HOUR_OF_DAY, hour);

					calendar.set(Calendar.MINUTE, minute);
					calendar.set(Calendar.SECOND, 0);
					if (isSnoozed != 0) {
						calendar.add(Calendar.MILLISECOND, (int) extraTime + Integer.valueOf(snoozedDuration) * isSnoozed * 60 * 1000);
					}
					// If time has passed, add one day to make the alarm start tomorrow
					if (calendar.getTime().before(Calendar.getInstance(Locale.getDefault()).getTime())) {
						calendar.add(Calendar.DATE, 1);
					}
				}

				ScheduleObject alarmObject = new ScheduleObject();
				alarmObject.setId(id);
				alarmObject.setTime(calendar.getTimeInMillis());
				alarmObject.setSnoozedTimes(isSnoozed);
				alarmObject.setRepeat(repeat);

				// Stored by cursor position so arr lines up with the query order.
				arr[cursor.getPosition()] = alarmObject;

			} while (cursor.moveToNext());
			if (cursor != null) {
				cursor.close();
			}

			// Compare all times and find the closest
			position = 0; // Reset the position every time we reschedule the alarm
			// Linear scan for the smallest time; the strict comparison keeps the lower index on
			// ties.
			long closestTime = Long.MAX_VALUE;
			for (int i = 0; i < arr.length; i++) {
				if (arr[i].getTime() < closestTime) {
					closestTime = arr[i].getTime();
					position = i;
				}
			}

			// The calendar is reused to hold the chosen time for formatting and for the delay
			// passed to startAlarm.
			calendar.setTimeInMillis(arr[position].getTime());

			// Store the computed time of the next alarm in the DB
			ContentValues updatedTime = new ContentValues();
			// Only the chosen row gets its absolute time written to TIME_IN_LONG, matched by _ID.
			updatedTime.put(AlarmColumns.TIME_IN_LONG.getName(), arr[position].getTime());
			context.getContentResolver().update(AlarmObject.CONTENT_URI, updatedTime, AlarmColumns._ID + "=?", new String[] { arr[position].getId() });

			nextAlarmString = context.getString(R.string.next_alarm_set, sdf.format(calendar.getTime()));

			// Time remaining calculation //
			long time = (calendar.getTimeInMillis() - System.currentTimeMillis()) / (60 * 1000);
			// Any gap under one full minute, in either direction, truncates to 0 and takes this
			// branch.
			if (time == 0) {
				timeRemainingString = context.getString(R.string.less_1_minutes);
				Toast.makeText(context, R.string.less_1_minutes, Toast.LENGTH_SHORT).show();
			} else {
				int minutes = (int) (time % 60);
				// Adds one minute to offset the truncation, except at 59 so the text never shows
				// 60 minutes; 90.5 minutes left becomes 1 hour and 31 minutes.
				minutes = minutes != 59 ? minutes + 1 : minutes;
				time = time / 60;
				int hours = (int) (time % 24);
				// Days are taken modulo 7, so a gap of 8 days would show as 1 day.
				int days = (int) ((time / 24) % 7);

				StringBuffer sb = new StringBuffer();
				// Zero-valued parts are dropped; days and hours carry a trailing ", " separator.
				if (days != 0) {
					sb.append(context.getString(R.string.days, days)).append(", ");
				}
				if (hours != 0) {
					sb.append(context.getString(R.string.hours, hours)).append(", ");
				}
				if (minutes != 0) {
					sb.append(context.getString(R.string.minutes_1, minutes));
				}
				timeRemainingString = context.getString(R.string.time_remaining, sb.toString());
				Toast.makeText(context, context.getString(R.string.the_alarm_is_set, sb.toString()), Toast.LENGTH_SHORT).show();
			}
			// The notification shows only the formatted alarm time, not the time remaining.
			showNotification(context, nextAlarmString);

			// The delay is relative to now; startAlarm adds the current time back, giving the
			// chosen absolute time less the few milliseconds between the two clock reads.
			startAlarm(context, calendar.getTimeInMillis() - System.currentTimeMillis(), arr[position].getId(), arr[position].getRepeat());
		} else {
			// No active alarm: cancel every pending broadcast and remove the ongoing notification.
			stopAlarm(context);
			hideNotification(context);
		}
		if (cursor != null) {
			cursor.close();
		}

		// Broadcast the next alarm time
		if (nextAlarmString != null && timeRemainingString != null) {
			// Gives listeners a two-line text: the next alarm, then the time left.
			nextAlarmString += "\n" + timeRemainingString;
		}
		// Sent even when no alarm is active, with a null extra, so listeners are told of that case
		// too.
		Intent i = new Intent();
		i.setAction(AlarmFragment.UPDATE_TIME);
		i.putExtra(AlarmFragment.UPDATE_TIME, nextAlarmString);
		context.sendBroadcast(i);
	}

	private void showNotification(Context context, String nextAlarm) {

		// Posting under the fixed ID replaces any earlier alarm notification instead of stacking a
		// new one.
		m_notificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Bundle bundle = new Bundle();
		// Tab index 0 is passed to MainActivity so a tap opens that tab; SINGLE_TOP reuses the
		// activity when it is already on top.
		bundle.putInt(MainActivity.TAB, 0);

		String message = context.getString(R.string.alarm_set);
		Intent intent = new Intent(context, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtras(bundle);
		// setAutoCancel is called twice; the later false wins, and setOngoing(true) keeps the
		// notification from being swiped away.
		nb = new NotificationCompat.Builder(context)//
				.setSmallIcon(R.drawable.alarm_small_icon_2)//
				.setAutoCancel(true)//
				.setTicker(message)//
				.setContentText(nextAlarm)//
				.setContentIntent(PendingIntent.getActivity(context, NOTIFICATION_ID_ALARM, intent, PendingIntent.FLAG_CANCEL_CURRENT))//
				.setWhen(System.currentTimeMillis())//
				.setOngoing(true)//
				.setAutoCancel(false)//
				.setContentTitle(message);//
		m_notificationMgr.notify(NOTIFICATION_ID_ALARM, nb.build());
	}

	private void hideNotification(Context context) {

		m_notificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels by the same ID showNotification uses.
		m_notificationMgr.cancel(NOTIFICATION_ID_ALARM);
	}

	/**
	 * Start alarm
	 * @param alarmInterval delay in milliseconds until the alarm goes off
	 * @param alarmId id of the alarm to fire
	 * @param repeats the days the alarm is set to repeat, passed to the receiver
	 */
	private void startAlarm(Context context, long alarmInterval, String alarmId, String repeats) {

		// Clears every alarm stored in the provider first, so at most one pending broadcast from
		// this class remains.
		stopAlarm(context);

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, AlarmReciever.class);
		// Data and action both carry the alarm id; Intent matching compares these but not extras,
		// so each alarm gets its own PendingIntent despite request code 0, and the stopAlarm
		// methods must build the same data and action to cancel it.
		intent.setData(Uri.parse(alarmId));
		intent.putExtra(AlarmColumns.REPEAT.getName(), repeats);
		intent.setAction(alarmId);
		pi = PendingIntent.getBroadcast(context, 0, intent, 0);
		// RTC_WAKEUP counts in wall-clock time and wakes the device when it fires.
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + alarmInterval, pi);
	}

	/**
	 * Per-row result of a scan: the computed absolute time plus the row's id, repeat and snooze
	 * values; snoozedDuration is filled only by updateScheduledTime.
	 */
	public class ScheduleObject {
		private long time;
		private String id;
		private int snoozedDuration;
		private int snoozedTimes;
		private String repeat;

		public String getRepeat() {
			return repeat;
		}

		public void setRepeat(String repeat) {
			this.repeat = repeat;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public long getTime() {
			return time;
		}

		public void setTime(long time) {
			this.time = time;
		}

		public int getSnoozedTimes() {
			return snoozedTimes;
		}

		public void setSnoozedTimes(int snoozedTimes) {
			this.snoozedTimes = snoozedTimes;
		}

		public int getSnoozedDuration() {
			return snoozedDuration;
		}

		public void setSnoozedDuration(int snoozedDuration) {
			this.snoozedDuration = snoozedDuration;
		}
	}

	/**
	 * Stop all alarms
	 */
	private void stopAlarm(Context context) {

		// Queries every row, not only active ones, so alarms for rows switched off since the last
		// scheduling are cancelled too.
		Cursor cursor = context.getContentResolver().query(AlarmObject.CONTENT_URI, AlarmQuery.PROJECTION, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			do {
				String id = cursor.getString(cursor.getColumnIndex(AlarmColumns._ID.getName()));
				String repeat = cursor.getString(cursor.getColumnIndex(AlarmColumns.REPEAT.getName()));
				Intent intent = new Intent(context, AlarmReciever.class);
				// Rebuilds the data and action used by startAlarm so the PendingIntent matches the
				// one registered; the repeat extra plays no part in matching.
				intent.setData(Uri.parse(id));
				intent.setAction(id);
				intent.putExtra(AlarmColumns.REPEAT.getName(), repeat);
				PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
				AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				// Cancelling an intent with no pending alarm has no effect, so rows that were
				// never scheduled are harmless here.
				alarmManager.cancel(sender);
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * Stop the selected alarm from going off
	 * @param id alarm ID
	 */
	public void stopAlarm(Context context, String id) {

		// Same data and action as startAlarm, so only the alarm with this id is cancelled; no
		// repeat extra is needed to match.
		Intent intent = new Intent(context, AlarmReciever.class);
		intent.setData(Uri.parse(id));
		intent.setAction(id);
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(sender);
	}

	/**
	 * Update the notification and broadcast the next alarm time without rescheduling
	 */
	public void updateScheduledTime(Context context) {

		ScheduleObject[] arr = null;
		// This is the string we will show in the notification and broadcast
		String nextAlarmString = null;
		// Time remaining until the next alarm, appended to the broadcast string
		String timeRemainingString = null;

		// Same active-row query and per-row computation as scheduleAlarm; only the side effects
		// after the scan differ.
		Cursor cursor = context.getContentResolver().query(AlarmObject.CONTENT_URI, AlarmQuery.PROJECTION, AlarmColumns.IS_ACTIVE + "=?", new String[] { "1" }, null);
		if (cursor != null && cursor.moveToFirst()) {

			arr = new ScheduleObject[cursor.getCount()];
			Calendar calendar;
			do {

				calendar = Calendar.getInstance(Locale.getDefault());
				calendar.setFirstDayOfWeek(Calendar.MONDAY);

				String id = cursor.getString(cursor.getColumnIndex(AlarmColumns._ID.getName()));
				String time = cursor.getString(cursor.getColumnIndex(AlarmColumns.TIME.getName()));
				String repeat = cursor.getString(cursor.getColumnIndex(AlarmColumns.REPEAT.getName()));
				int isSnoozed = cursor.getInt(cursor.getColumnIndex(AlarmColumns.IS_SNOOZED.getName()));
				String snoozedDuration = cursor.getString(cursor.getColumnIndex(AlarmColumns.SNOOZE_DURATION.getName()));
				long extraTime = cursor.getLong(cursor.getColumnIndex(AlarmColumns.EXTRA_TIME.getName()));

				String[] arrayTime;
				try {
					arrayTime = time.split(":");
				} catch (Exception e) {
					arrayTime = "08:00".split(":"); // fall back to 08:00 when the time can't be read
				}
				int hour = Integer.valueOf(arrayTime[0]);
				int minute = Integer.valueOf(arrayTime[1]);

				if (repeat != null && !TextUtils.isEmpty(repeat)) {
					String[] arrDays = repeat.split(ListPreferenceDays.SEPARATOR);
					long[] arrayOfDays = new long[arrDays.length];
					for (int i = 0; i < arrDays.length; i++) {

						int day = 0;
						String[] arrDaysValues = context.getResources().getStringArray(R.array.pref_days_values);
						if (arrDays[i].equals(arrDaysValues[0])) {
							day = Calendar.MONDAY;
						} else if (arrDays[i].equals(arrDaysValues[1])) {
							day = Calendar.TUESDAY;
						} else if (arrDays[i].equals(arrDaysValues[2])) {
							day = Calendar.WEDNESDAY;
						} else if (arrDays[i].equals(arrDaysValues[3])) {
							day = Calendar.THURSDAY;
						} else if (arrDays[i].equals(arrDaysValues[4])) {
							day = Calendar.FRIDAY;
						} else if (arrDays[i].equals(arrDaysValues[5])) {
							day = Calendar.SATURDAY;
						} else if (arrDays[i].equals(arrDaysValues[6])) {
							day = Calendar.SUNDAY;
						}

						// Alarm time on this day of the current week
						calendar = Calendar.getInstance(Locale.GERMANY);
						calendar.setFirstDayOfWeek(Calendar.MONDAY);
						calendar.set(Calendar.DAY_OF_WEEK, day);
						calendar.set(Calendar.HOUR_OF_DAY, hour);
						calendar.set(Calendar.MINUTE, minute);
						calendar.set(Calendar.SECOND, 0);

						if (isSnoozed != 0) {
							calendar.add(Calendar.MILLISECOND, (int) extraTime + Integer.valueOf(snoozedDuration) * isSnoozed * 60 * 1000);
						}
						arrayOfDays[i] = calendar.getTimeInMillis();
					}
					// Find the next alarm
					calendar = Calendar.getInstance(Locale.getDefault());
					int tempPosition = -1;
					for (int i = 0; i < arrayOfDays.length; i++) {
						if (arrayOfDays[i] > calendar.getTimeInMillis()) {
							tempPosition = i;
							break;
						}
					}

					// We didn't find any alarm, so we assume that the next alarm will go of next week
					if (tempPosition == -1) {
						calendar.setTimeInMillis(arrayOfDays[0]);
						calendar.add(Calendar.WEEK_OF_YEAR, 1);
					} else {
						calendar.setTimeInMillis(arrayOfDays[tempPosition]);
					}

				} else {
					calendar.set(Calendar.HOUR_OF_DAY, hour);

					calendar.set(Calendar.MINUTE, minute);
					calendar.set(Calendar.SECOND, 0);
					if (isSnoozed != 0) {
						calendar.add(Calendar.MILLISECOND, (int) extraTime + Integer.valueOf(snoozedDuration) * isSnoozed * 60 * 1000);
					}
					if (calendar.getTime().before(Calendar.getInstance(Locale.getDefault()).getTime())) {
						calendar.add(Calendar.DATE, 1);
					}
				}

				ScheduleObject alarmObject = new ScheduleObject();
				alarmObject.setId(id);
				alarmObject.setTime(calendar.getTimeInMillis());
				// Parses the snooze duration for every row, snoozed or not, so this path requires
				// SNOOZE_DURATION to hold an integer on each active row.
				alarmObject.setSnoozedDuration(Integer.valueOf(snoozedDuration));
				alarmObject.setSnoozedTimes(isSnoozed);
				alarmObject.setRepeat(repeat);

				arr[cursor.getPosition()] = alarmObject;

			} while (cursor.moveToNext());
			if (cursor != null) {
				cursor.close();
			}

			// Compare all times and find the closest
			position = 0; // Reset the position every time we reschedule the alarm
			long closestTime = Long.MAX_VALUE;
			for (int i = 0; i < arr.length; i++) {
				if (arr[i].getTime() < closestTime) {
					closestTime = arr[i].getTime();
					position = i;
				}
			}

			// Unlike scheduleAlarm, nothing is written back to the provider and AlarmManager is
			// left untouched.
			calendar.setTimeInMillis(arr[position].getTime());

			nextAlarmString = context.getString(R.string.next_alarm_set, sdf.format(calendar.getTime()));

			// Time remaining calculation //
			long time = (calendar.getTimeInMillis() - System.currentTimeMillis()) / (60 * 1000);
			// No toast in this method; the text is only placed in the broadcast.
			if (time == 0) {
				timeRemainingString = context.getString(R.string.less_1_minutes);
			} else {
				int minutes = (int) (time % 60);
				minutes = minutes != 59 ? minutes + 1 : minutes;
				time = time / 60;
				int hours = (int) (time % 24);
				int days = (int) ((time / 24) % 7);

				StringBuffer sb = new StringBuffer();
				if (days != 0) {
					sb.append(context.getString(R.string.days, days)).append(", ");
				}
				if (hours != 0) {
					sb.append(context.getString(R.string.hours, hours)).append(", ");
				}
				if (minutes != 0) {
					sb.append(context.getString(R.string.minutes_1, minutes));
				}
				timeRemainingString = context.getString(R.string.time_remaining, sb.toString());
			}
			// Refreshes the ongoing notification text; when no row is active the notification is
			// left as it was.
			showNotification(context, nextAlarmString);
		}
		if (cursor != null) {
			cursor.close();
		}

		// Broadcast the next alarm time
		if (nextAlarmString != null && timeRemainingString != null) {
			nextAlarmString += "\n" + timeRemainingString;
		}
		Intent i = new Intent();
		i.setAction(AlarmFragment.UPDATE_TIME);
		i.putExtra(AlarmFragment.UPDATE_TIME, nextAlarmString);
		// Listeners get a null extra when no alarm is active, the same as after scheduleAlarm.
		context.sendBroadcast(i);
	}
}
