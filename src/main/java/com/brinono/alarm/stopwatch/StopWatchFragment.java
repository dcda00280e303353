/*
 * A stopwatch screen with two timers: a total time and a top timer that restarts at each lap. Each
 * timer is kept as an accumulated shift plus a start timestamp, and it displays shift + now -
 * start. Every button writes these values and the run state through Utils, so they survive
 * restarts and StopwatchService can read them. While running, a handler tick redraws both timers
 * every 100 ms. Laps are inserted into a content provider, and a CursorLoader feeds them back into
 * the list.
 */
package com.brinono.alarm.stopwatch;

import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.brinono.alarm.R;
import com.brinono.alarm.adapters.LapAdapter;
import com.brinono.alarm.db.StopWatchColumns;
import com.brinono.alarm.db.StopWatchQuery;
import com.brinono.alarm.model.StopWatchObject;
import com.brinono.alarm.util.Utils;

import java.util.Locale;

public class StopWatchFragment extends Fragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {

	private Button button_start, button_stop, button_reset, button_lap;
	private TextView time, time_top;
	private ListView listView;
	/**
	 * Milliseconds already counted in earlier runs, for the total timer and the top timer.
	 */
	private long shiftTime = 0;
	private long shiftTime_top = 0;
	/**
	 * Wall-clock times (System.currentTimeMillis) at which the current run began; they only count
	 * toward the displayed time while the state is STATE_RUN.
	 */
	private long startTime = 0;
	private long startTimeTop = 0;
    private CursorAdapter mAdapter;
    private AsyncQueryHandler asyncQueryHandler;
	
	private final long mFrequency = 100; 
	private final int TICK_WHAT = 2;
	public static final String FORMATTER = "%02d:%02d:%01d";
	public static final String STOPWATCH_VALUE = "stop_watch_value";
	public static final String STOPWATCH_VALUE_TOP = "stop_watch_value_top";
	public static final String STOPWATCH_SHIFT = "stop_watch_shift";
	public static final String STOPWATCH_SHIFT_TOP = "stop_watch_shift_top";
	
	public static final int STATE_STOP = 200;
	public static final int STATE_RUN = 201;
	
	private long currentTime;

	// Redraws both timers on every tick while the stopwatch runs
	private Handler mHandler = new Handler() {
		// The handler is bound to the main thread, so this redraw never races the click handlers.
		// Each tick schedules the next one, so the loop only ends through removeMessages.
		@Override
			public void handleMessage(Message m) {
			currentTime = System.currentTimeMillis();
			setTime(time, shiftTime, currentTime, startTime);
			setTime(time_top, shiftTime_top, currentTime, startTimeTop);
			sendMessageDelayed(Message.obtain(this, TICK_WHAT), mFrequency);
		}
	};
	
	private void setTime(TextView time, long shiftTime, long currTime, long sTime) {
		// Example: shift 60000, start 1000, now 6432 gives 65432 ms. That yields dSec = 432 / 100
		// = 4, seconds = 65 % 60 = 5 and minutes = 1, shown as "01:05:4". Minutes are not wrapped
		// into hours.
		long timeInMilliseconds = shiftTime + currTime - sTime;		
		int dSec = (int)((timeInMilliseconds % 1000) / 100);
        timeInMilliseconds /= 1000;
        int seconds = (int) (timeInMilliseconds % 60);
        int minutes = (int) (timeInMilliseconds / 60);
        String strCurrentTime = String.format(Locale.getDefault(), FORMATTER, minutes, seconds, dSec);
        time.setText(strCurrentTime);
	}
	
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {		
		super.onActivityCreated(savedInstanceState);
		
		// On a configuration change, the bundle restores the displayed text and shifts. The start
		// times are not in the bundle, and onResume reloads them from storage when the stopwatch
		// is running.
		if (savedInstanceState != null && savedInstanceState.containsKey(STOPWATCH_VALUE) 
				&& savedInstanceState.containsKey(STOPWATCH_VALUE_TOP) 
				&& savedInstanceState.containsKey(STOPWATCH_SHIFT)) {

			time.setText(savedInstanceState.getString(STOPWATCH_VALUE));
			time_top.setText(savedInstanceState.getString(STOPWATCH_VALUE_TOP));
			shiftTime = savedInstanceState.getLong(STOPWATCH_SHIFT);
			shiftTime_top = savedInstanceState.getLong(STOPWATCH_SHIFT_TOP);
			
		} else {
			shiftTime = Utils.getShiftStopWatch(getActivity());
			shiftTime_top = Utils.getShiftTopStopWatch(getActivity());
			startTime = Utils.getStartTimeStopWatch(getActivity());
			startTimeTop = Utils.getStartTimeTopStopWatch(getActivity());
			// Passing 0 for now and start shows only the accumulated shift, which is the frozen
			// time of a stopped watch.
			setTime(time, shiftTime, 0, 0);
			setTime(time_top, shiftTime_top, 0, 0);
		}
		
		// This only sets the buttons. The tick itself is started in onResume, which runs after
		// this method.
		int state = Utils.getStateStopWatch(getActivity());
		if (state == STATE_STOP) {
			doUIStop();
		} else if (state == STATE_RUN) {
			doUIStart();
		}
        asyncQueryHandler = new AsyncQueryHandler(getActivity().getContentResolver()) {};
        
        mAdapter = new LapAdapter(getActivity(), null);
        listView.setAdapter(mAdapter);       
        // Loader id 2 is used with the activity's loader manager, so it must not clash with other
        // loaders in that activity.
        getActivity().getSupportLoaderManager().initLoader(2, Bundle.EMPTY, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.stop_watch, null);
		this.time = (TextView) root.findViewById(R.id.stopwatch_time);
		this.time_top = (TextView) root.findViewById(R.id.stopwatch_time_top);
		this.button_start = (Button) root.findViewById(R.id.start);
		this.button_start.setOnClickListener(this);
		this.button_stop = (Button) root.findViewById(R.id.stop);
		this.button_stop.setOnClickListener(this);
		this.button_reset = (Button) root.findViewById(R.id.reset);
		this.button_reset.setOnClickListener(this);
		this.button_lap = (Button) root.findViewById(R.id.lap);
		this.button_lap.setOnClickListener(this);
		this.listView = (ListView) root.findViewById(R.id.list_view);
		
		return root;
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.start:
				doUIStart();				
				mHandler.sendMessageDelayed(Message.obtain(mHandler, TICK_WHAT), mFrequency);			
				Utils.setStateStopWatch(getActivity(), STATE_RUN);				 
				// The start time is reset to now while the shifts keep earlier runs, so a stop
				// followed by a start continues from the stopped time. The service is started
				// after the values are stored, because it reads them in onStartCommand.
				startTime = System.currentTimeMillis();
				Utils.setStartTimeStopWatch(getActivity(), startTime);
				startTimeTop = startTime;
				Utils.setStartTimeTopStopWatch(getActivity(), startTimeTop);
				Intent intent = new Intent(getActivity(), StopwatchService.class);
				getActivity().startService(intent);
				break;
			case R.id.stop:
				doUIStop();
				mHandler.removeMessages(TICK_WHAT);
				Utils.setStateStopWatch(getActivity(), STATE_STOP);				
				long currentTime = System.currentTimeMillis();
				// Each timer's shift absorbs the time of the run that just ended, and these sums
				// are what a later start resumes from.
				shiftTime += currentTime - startTime;
				shiftTime_top += currentTime - startTimeTop;
				Utils.setShiftStopWatch(getActivity(), shiftTime);
				Utils.setShiftTopStopWatch(getActivity(), shiftTime_top);
				Intent intentStop = new Intent(getActivity(), StopwatchService.class);
				getActivity().stopService(intentStop);
				break;
			case R.id.reset:
				doUIReset();				
				startTime = 0;
				startTimeTop = 0;
				shiftTime = 0;
				shiftTime_top = 0;
				Utils.setStartTimeStopWatch(getActivity(), 0);
				Utils.setShiftStopWatch(getActivity(), 0);
				Utils.setStartTimeTopStopWatch(getActivity(), 0);
				Utils.setShiftTopStopWatch(getActivity(), 0);
				Utils.setStateStopWatch(getActivity(), STATE_STOP);				
				mHandler.removeMessages(TICK_WHAT);
				time.setText(String.format(Locale.getDefault(), FORMATTER, 0, 0, 0));
				time_top.setText(String.format(Locale.getDefault(), FORMATTER, 0, 0, 0));
				// This deletes every lap row. The loader then refreshes the list to empty.
				asyncQueryHandler.startDelete(0, null, StopWatchObject.CONTENT_URI, null, null);
				break;
			case R.id.lap:				
				// The top timer restarts at zero from now. The total timer is untouched.
				this.shiftTime_top = 0;
				startTimeTop = System.currentTimeMillis();
				Utils.setStartTimeTopStopWatch(getActivity(), System.currentTimeMillis());	
				Utils.setShiftTopStopWatch(getActivity(), 0);
								
				ContentValues values = new ContentValues();
				// The position is one past the number of rows currently in the adapter, so the
				// first lap is 1.
				values.put(StopWatchColumns.POSITION.getName(), mAdapter.getCount() + 1);
				// The lap stores the strings currently on screen, which date from the last tick up
				// to 100 ms ago. time_top still shows the finished lap here because it is only
				// redrawn on the next tick.
				values.put(StopWatchColumns.TIME_LAP.getName(), time.getText().toString());
				values.put(StopWatchColumns.TIME_LAP_TOP.getName(), time_top.getText().toString());				
				
				asyncQueryHandler.startInsert(1, null, StopWatchObject.CONTENT_URI, values);
				
				break;
			default:
				break;
		}
	}
	
	/**
	 * In the stopped state, Start replaces Stop and Reset is allowed. Lap is disabled.
	 */
	private void doUIStop() {
		button_start.setEnabled(true);
		button_start.setVisibility(View.VISIBLE);
		button_stop.setEnabled(false);
		button_stop.setVisibility(View.GONE);
		button_reset.setEnabled(true);		
		button_lap.setEnabled(false);
	}
	
	private void doUIStart() {
		button_start.setEnabled(false);
		button_start.setVisibility(View.GONE);
		button_stop.setEnabled(true);
		button_stop.setVisibility(View.VISIBLE);
		button_reset.setEnabled(false);		
		button_lap.setEnabled(true);
	}
	
	/**
	 * Unlike doUIStop, this changes no visibility.
	 */
	private void doUIReset() {
		button_start.setEnabled(true);		
		button_stop.setEnabled(false);		
		button_reset.setEnabled(true);		
		button_lap.setEnabled(false);
	}


	@Override
	public void onPause() {
		super.onPause();
		// Only the on-screen tick stops here; the persisted state and the service keep running.
		mHandler.removeMessages(TICK_WHAT);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// The start times and shifts are reloaded from storage so the display resumes correctly
		// after the fragment was away.
		int state = Utils.getStateStopWatch(getActivity());
		if (state == STATE_RUN) {
			doUIStart();
			startTimeTop = Utils.getStartTimeTopStopWatch(getActivity());
			startTime = Utils.getStartTimeStopWatch(getActivity());
			shiftTime = Utils.getShiftStopWatch(getActivity());
			shiftTime_top = Utils.getShiftTopStopWatch(getActivity());
			mHandler.sendMessageDelayed(Message.obtain(mHandler, TICK_WHAT), mFrequency);
		}
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These text guards cover a save that runs before the views exist.
        if (time != null && time.getText() != null) {
        	outState.putString(STOPWATCH_VALUE, time.getText().toString());
        }
        if (time_top != null && time_top.getText() != null) {
        	outState.putString(STOPWATCH_VALUE_TOP, time_top.getText().toString());
        }
        outState.putLong(STOPWATCH_SHIFT, shiftTime);
        outState.putLong(STOPWATCH_SHIFT_TOP, shiftTime_top);
        
    }
	
	@Override
	public Loader<Cursor> onCreateLoader(int token, Bundle bundle) {        
        // Every lap row is loaded, ordered by the model's default sort.
        return new CursorLoader(getActivity(), StopWatchObject.CONTENT_URI, StopWatchQuery.PROJECTION, null, null, StopWatchObject.DEFAULT_SORT);
    }
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor newCursor) {
		mAdapter.swapCursor(newCursor);
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mAdapter.swapCursor(null);
	}

}
