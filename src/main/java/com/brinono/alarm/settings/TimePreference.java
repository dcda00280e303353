/*
 * Stores the alarm time as absolute milliseconds. The dialog shows a 24-hour picker set to the
 * stored hour and minute. On OK only the hour and minute of the stored instant are replaced, and
 * the summary shows the time as HH:mm.
 */
package com.brinono.alarm.settings;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The alarm's time, picked in a dialog and persisted as a long in milliseconds.
 */
public class TimePreference extends DialogPreference {

	/**
	 * The locale is fixed when the class loads.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());

	private TimePicker mTimePicker;

	public TimePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @return the persisted time, 08:00 today when none is
	 */
	private Calendar getTime() {
		Calendar cal = Calendar.getInstance(Locale.getDefault());
		// Only the hour and minute are set, so the default keeps the current seconds and
		// milliseconds. At 14:23:45.120 it is 08:00:45.120 today.
		cal.set(Calendar.HOUR_OF_DAY, 8);
		cal.set(Calendar.MINUTE, 0);
		// A persisted value replaces the whole calendar, date included.
		cal.setTimeInMillis(getPersistedLong(cal.getTimeInMillis()));
		return cal;
	}

	@Override
	protected View onCreateDialogView() {
		Calendar cal = getTime();
		mTimePicker = new TimePicker(getContext());
		mTimePicker.setIs24HourView(true);
		mTimePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
		mTimePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
		return mTimePicker;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			// Starts from the stored instant, so its day, seconds and milliseconds are kept and
			// only the hour and minute change.
			Calendar cal = getTime();
			cal.set(Calendar.HOUR_OF_DAY, mTimePicker.getCurrentHour());
			cal.set(Calendar.MINUTE, mTimePicker.getCurrentMinute());
			persistLong(cal.getTimeInMillis());
			// Refreshes the displayed summary with the new time.
			notifyChanged();
		}
	}

	@Override
	public CharSequence getSummary() {
		return sdf.format(getTime().getTime());
	}
}
