/*
 * Shows stopwatch laps from a cursor. Each row displays the lap position, the lap time and the top
 * lap time, read as strings from StopWatchColumns. newView inflates lap_new_row and caches its
 * three TextViews in a ViewHolder tag, which bindView reuses for every row.
 */
package com.brinono.alarm.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinono.alarm.R;
import com.brinono.alarm.db.StopWatchColumns;

public class LapAdapter extends CursorAdapter {

	public class ViewHolder {
		TextView lap_time, lap_time_top;
		TextView position;

	}

	private LayoutInflater mInflater;

	public LapAdapter(Context context, Cursor c) {
		// autoRequery is off; the adapter shows whatever cursor it is given.
		super(context, c, false);
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final ViewHolder listItem = (ViewHolder) view.getTag();
		// Column indexes come from the passed cursor and values from getCursor(); CursorAdapter
		// passes its own cursor, already moved to this row.
		String strPosition =	getCursor().getString(cursor.getColumnIndex(StopWatchColumns.POSITION.getName()));
		String strLapTime = getCursor().getString(cursor.getColumnIndex(StopWatchColumns.TIME_LAP.getName()));
		String strLapTimeTop = getCursor().getString(cursor.getColumnIndex(StopWatchColumns.TIME_LAP_TOP.getName()));
		listItem.position.setText(strPosition);
		listItem.lap_time.setText(strLapTime);
		listItem.lap_time_top.setText(strLapTimeTop);
	}

	@Override
	public View newView(Context context, Cursor c, ViewGroup parent) {
		final View v = mInflater.inflate(
				R.layout.lap_new_row, null);

		final ViewHolder viewHolder = new ViewHolder();
		viewHolder.position = (TextView) v.findViewById(R.id.position);
		viewHolder.lap_time = (TextView) v.findViewById(R.id.lap_time);
		viewHolder.lap_time_top = (TextView) v.findViewById(R.id.lap_time_top);
		v.setTag(viewHolder);

		return v;
	}
}
