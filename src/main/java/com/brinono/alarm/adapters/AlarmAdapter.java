/*
 * Binds alarm rows from a cursor into list items that show the time, repeat days, label, a snooze
 * count and an on/off switch. newView inflates a row and caches its views in a ViewHolder tag;
 * bindView fills them for the cursor's current row and attaches a fresh switch listener. Toggling
 * the switch writes IS_ACTIVE through an AsyncQueryHandler, and when that update completes
 * ScheduleManager schedules alarms again. Turning an alarm off also clears its snooze data and
 * stops it.
 */
package com.brinono.alarm.adapters;

import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.brinono.alarm.MainActivity;
import com.brinono.alarm.R;
import com.brinono.alarm.ScheduleManager;
import com.brinono.alarm.db.AlarmColumns;
import com.brinono.alarm.model.AlarmObject;
import com.brinono.alarm.util.MySwitch;
import com.brinono.alarm.util.Utils;

public class AlarmAdapter extends CursorAdapter {

	public class ViewHolder {
		TextView alarm_time;
		TextView alarm_label, alarm_snooze;
		TextView alarm_repeat;
		MySwitch alarm_switch;
	}

	private LayoutInflater mInflater;
	/**
	 * Shared by all rows; its onUpdateComplete reschedules after every switch change.
	 */
	private AsyncQueryHandler asyncQueryHandler;

	public AlarmAdapter(final Context context, Cursor c) {
		// false turns autoRequery off.
		super(context, c, false);
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		asyncQueryHandler = new AsyncQueryHandler(
				context.getContentResolver()) {
			@Override
			protected void onUpdateComplete(int token, Object cookie,
					int result) {
				super.onUpdateComplete(token, cookie, result);
				ScheduleManager.getInstance().scheduleAlarm(context);
			}

		};
	}

	@Override
	public void bindView(View view, final Context context, final Cursor cursor) {
		final ViewHolder listItem = (ViewHolder) view.getTag();
		// _id is final so the switch listener below captures this row's alarm id.
		final String _id = getCursor().getString(
				getCursor().getColumnIndex(AlarmColumns._ID.getName()));
		boolean is_active = getCursor().getInt(
				getCursor().getColumnIndex(AlarmColumns.IS_ACTIVE.getName())) == 1;
		final String time = getCursor().getString(
				getCursor().getColumnIndex(AlarmColumns.TIME.getName()));
		String label = getCursor().getString(
				getCursor().getColumnIndex(AlarmColumns.LABEL.getName()));
		String repeat = getCursor().getString(
				getCursor().getColumnIndex(AlarmColumns.REPEAT.getName()));
		int snoozed = getCursor().getInt(
				getCursor().getColumnIndex(AlarmColumns.IS_SNOOZED.getName()));
		// Utils.convertDays turns the repeat value into display text; null or empty text hides the
		// repeat view below.
		final String repeat_label = Utils.convertDays(context, repeat);
		listItem.alarm_time.setText(time);
		listItem.alarm_repeat.setText(repeat_label);
		listItem.alarm_label.setText(label);
		// Zero snoozes hides the label; otherwise it reads the snoozed string, the count, then the
		// times string.
		if (snoozed == 0) {
			listItem.alarm_snooze.setText("");
			listItem.alarm_snooze.setVisibility(View.GONE);
		} else {

			listItem.alarm_snooze.setVisibility(View.VISIBLE);
			listItem.alarm_snooze.setText(context
					.getString(R.string.snoozed)
					+ " "
					+ snoozed
					+ " "
					+ context.getString(R.string.times));
		}

		if (repeat_label != null && !TextUtils.isEmpty(repeat_label))
			listItem.alarm_repeat.setVisibility(View.VISIBLE);
		else
			listItem.alarm_repeat.setVisibility(View.GONE);

		// The listener is removed before setChecked because a recycled row still holds the
		// previous alarm's listener, which would otherwise write that alarm's IS_ACTIVE from this
		// row's state.
		listItem.alarm_switch
				.setOnCheckedChangeListener(null);
		listItem.alarm_switch.setChecked(is_active);
		int color = is_active ? context.getResources().getColor(
				R.color.light_blue) : context.getResources().getColor(
				R.color.red);
		listItem.alarm_switch.setTextColor(color);
		listItem.alarm_switch.setSwitchTextAppearance(context, context
				.getResources().getColor(R.color.light_blue));

		CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				ContentValues contentValues = new ContentValues();
				int color = isChecked ? context.getResources().getColor(
						R.color.light_blue) : context.getResources().getColor(
						R.color.red);
				listItem.alarm_switch.setTextColor(color);
				// Stored as the strings "1" and "0"; bindView reads the column with getInt and
				// compares it with 1.
				contentValues.put(AlarmColumns.IS_ACTIVE.getName(),
						isChecked ? "1": "0");
				// Turning off clears the snooze count and extra time and calls stopAlarm for this
				// id before the update is queued.
				if (!isChecked) {
					contentValues.put(AlarmColumns.EXTRA_TIME.getName(), 0);
					contentValues.put(AlarmColumns.IS_SNOOZED.getName(), 0);
					ScheduleManager.getInstance().stopAlarm(context, _id);
				}

				asyncQueryHandler
						.startUpdate(0, null, AlarmObject.CONTENT_URI,
								contentValues, AlarmColumns._ID.getName() + "=?",
								new String[] { _id });

			}
		};
		listItem.alarm_switch
				.setOnCheckedChangeListener(onCheckedChangeListener);
	}

	@Override
	public View newView(Context context, Cursor c, ViewGroup parent) {
		View v = mInflater.inflate(R.layout.list_alarm_row, null);
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.alarm_time = (TextView) v.findViewById(R.id.time_value);
		// context must be the MainActivity, since it is cast to get the shared typeface.
		Typeface typeface = ((MainActivity) context).getTypeFace();
		viewHolder.alarm_time.setTypeface(typeface);
		viewHolder.alarm_repeat = (TextView) v.findViewById(R.id.time_repeat);
		viewHolder.alarm_label = (TextView) v.findViewById(R.id.time_label);
		viewHolder.alarm_snooze = (TextView) v.findViewById(R.id.snooze_label);
		viewHolder.alarm_switch = (MySwitch) v.findViewById(R.id.switch2);
		v.setTag(viewHolder);
		return v;
	}
}
