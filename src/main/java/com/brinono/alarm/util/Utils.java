package com.brinono.alarm.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.brinono.alarm.R;
import com.brinono.alarm.contdown.CountdownFragment;
import com.brinono.alarm.settings.ListPreferenceDays;
import com.brinono.alarm.stopwatch.StopWatchFragment;

/**
 * This class in used as a utility class to preform certain operations like reading and writing to the preferences, etc.
 */
public class Utils {

	/*stop watch constants*/
	private static final String STOPWATCH_START_TIME = "stopWatchStartTime";
	/**
	 * These three stopwatch keys are stored with getPreferences, so they live in the calling
	 * activity's own preference file. They can only be read back through the same activity class.
	 */
	private static final String STOPWATCH_STATE = "stopWatchState";
	private static final String STOPWATCH_SHIFT = "stopWatchShift";
	private static final String STOPWATCH_SHIFT_TOP = "stopWatchShiftTop";
	private static final String STOPWATCH_START_TOP_TIME = "stopWatchStartTimeTop";

	private static final String COUNTDOWN_STATE = "CountDownState";
	private static final String COUNTDOWN_START_TIME = "CountDownStartTime";
	private static final String COUNTDOWN_DURATION = "CountDownDuration";

	/*
	 * For Stop watch...
	 */

	/**
	 * Return the stop watch start time.
	 * 
	 * @param context
	 * @return the set start time of stop watch.
	 */
	public static long getStartTimeStopWatch(Context context) {
		// Start time and shift use a file named after the key, so any Context can read them. The
		// value is 0 until a start time has been stored.
		return  context.getSharedPreferences(STOPWATCH_START_TIME, Context.MODE_PRIVATE)
				.getLong(STOPWATCH_START_TIME, 0);
	}

	/**
	 * Set the start time of the stop watch.
	 * 
	 * @param context
	 * @param time
	 */
	public static void setStartTimeStopWatch(final FragmentActivity context, final long time) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(STOPWATCH_START_TIME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putLong(STOPWATCH_START_TIME, time);
		// commit writes to disk before returning, so a following read from another component sees
		// the new value. Its boolean result is not checked.
		editor.commit();

	}

	/**
	 * Set the state of the stop watch.
	 * 
	 * @param context
	 * @param state
	 */
	public static void setStateStopWatch(final FragmentActivity context, final int state) {
		// Setter and getter must be called from the same activity class; from any other activity
		// getStateStopWatch returns STATE_STOP.
		SharedPreferences sharedPrefs = context.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putInt(STOPWATCH_STATE, state);
		editor.commit();
	}

	/**
	 * Returns the state of the stop watch.
	 * 
	 * @param context
	 * @return state
	 */
	public static int getStateStopWatch(final FragmentActivity context) {
		SharedPreferences sharedPrefs = context.getPreferences(Context.MODE_PRIVATE);
		// STATE_STOP is returned when nothing has been stored yet.
		return sharedPrefs.getInt(STOPWATCH_STATE, StopWatchFragment.STATE_STOP);
	}

	/**
	 * Set the shift of the stop watch.
	 * 
	 * @param context
	 * @param time
	 */
	public static void setShiftStopWatch(final FragmentActivity context, final long time) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(STOPWATCH_SHIFT,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putLong(STOPWATCH_SHIFT, time);
		editor.commit();
	}

	/**
	 * Get the shift of the stop watch.
	 *
	 * @param context
	 */
	public static long getShiftStopWatch(Context context){
		return context.getSharedPreferences(STOPWATCH_SHIFT, Context.MODE_PRIVATE)
				.getLong(STOPWATCH_SHIFT, 0);
	}

	/**
	 * Set the top shift of the stop watch.
	 * 
	 * @param context
	 * @param time
	 */
	public static void setShiftTopStopWatch(final FragmentActivity context, final long time) {
		// Both setter and getter use the activity's preferences, so each getter returns 0 when
		// called from a different activity than its setter.
		SharedPreferences sharedPrefs = context.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putLong(STOPWATCH_SHIFT_TOP, time);
		editor.commit();
	}

	/**
	 * get the top shift of the stop watch.
	 *
	 * @param context
	 */
	public static long getShiftTopStopWatch(final FragmentActivity context) {
		SharedPreferences sharedPrefs = context.getPreferences(Context.MODE_PRIVATE);
		return sharedPrefs.getLong(STOPWATCH_SHIFT_TOP, 0);
	}

	/**
	 * Return the top start time of the stop watch.
	 * 
	 * @param context
	 * @return the set top start time of stop watch.
	 */
	public static long getStartTimeTopStopWatch(final FragmentActivity context) {
		SharedPreferences sharedPrefs = context.getPreferences(Context.MODE_PRIVATE);
		return sharedPrefs.getLong(STOPWATCH_START_TOP_TIME, 0);
	}

	/**
	 * Set the top start time of the stop watch.
	 * 
	 * @param context
	 * @param time
	 */
	public static void setStartTimeTopStopWatch(final FragmentActivity context, final long time) {
		SharedPreferences sharedPrefs = context.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putLong(STOPWATCH_START_TOP_TIME, time);
		editor.commit();

	}

	/*
	 * For Count down...
	 */

	/**
	 * Set the state of the Count down.
	 * 
	 * @param context
	 * @param state
	 */
	public static void setStateCountDown(final Context context, final int state) {
		// Countdown values use named files, so any Context, not only an activity, reads the same
		// values.
		SharedPreferences sharedPrefs = context.getSharedPreferences(COUNTDOWN_STATE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putInt(COUNTDOWN_STATE, state);
		editor.commit();
	}

	/**
	 * Returns the state of the Count down.
	 * 
	 * @param context
	 * @return state
	 */
	public static int getStateCountDown(final Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(COUNTDOWN_STATE, Context.MODE_PRIVATE);
		// STATE_STOP is returned when no state has been stored yet.
		return sharedPrefs.getInt(COUNTDOWN_STATE, CountdownFragment.STATE_STOP);
	}	

	/**
	 * Return the Count down start time.
	 * 
	 * @param context
	 * @return the set start time of Count down.
	 */
	public static long getStartTimeCountDown(Context context) {
		return context.getSharedPreferences(COUNTDOWN_START_TIME, Context.MODE_PRIVATE).getLong(COUNTDOWN_START_TIME, 0);
	}

	/**
	 * Set the start time of the Count down.
	 * 
	 * @param context
	 * @param time
	 */
	public static void setStartTimeCountDown(final Context context, final long time) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(COUNTDOWN_START_TIME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putLong(COUNTDOWN_START_TIME, time);
		editor.commit();

	}

	/**
	 * Return the duration of the count down.
	 * 
	 * @param context
	 * @return the set duration of Count down.
	 */
	public static long getCountDownDuration(final Context context) {
		// A duration of 0 means none has been stored.
		return context.getSharedPreferences(COUNTDOWN_DURATION, Context.MODE_PRIVATE).getLong(COUNTDOWN_DURATION, 0);
	}

	/**
	 * Set the duration of the count down.
	 * 
	 * @param context
	 * @param time
	 */
	public static void setCountDownDuration(Context context, long time) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(COUNTDOWN_DURATION, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putLong(COUNTDOWN_DURATION, time);
		editor.commit();
	}

	/**
	 * Converts the stored repeat days into a comma separated list of translated day names,
	 * or the "every day" text when all seven days are set.
	 */
	public static String convertDays(final Context context,String days){
		// Null or empty input returns null.
		if(days!=null && ! TextUtils.isEmpty(days)){
			// Entries may be joined by ListPreferenceDays.SEPARATOR or by commas; both become
			// commas before splitting. split drops trailing empty entries.
			String[]daysList=days.replace(ListPreferenceDays.SEPARATOR,",").split(",");
			String convertDays=null;
			// Only the entry count is checked, so any seven entries give the every-day text.
			if(daysList.length==7){
				convertDays=context.getString(R.string.every_day);
			}
			else{
				StringBuilder stringBuilder=new StringBuilder();
				// Entries that match no day name are skipped. They add nothing to the result.
				for(String day:daysList){
					if(context.getString(R.string.Mon).equals(day)){
						stringBuilder.append(context.getString(R.string.Mon_translate)).append(",");
					}
					else
					if(context.getString(R.string.Tue).equals(day)){

						stringBuilder.append(context.getString(R.string.Tue_translate)).append(",");
					}
					else
					if(context.getString(R.string.Wed).equals(day)){
						stringBuilder.append(context.getString(R.string.Wed_translate)).append(",");
					}
					else
					if(context.getString(R.string.Thu).equals(day)){
						stringBuilder.append(context.getString(R.string.Thu_translate)).append(",");
					}
					else
					if(context.getString(R.string.Fri).equals(day)){
						stringBuilder.append(context.getString(R.string.Fri_translate)).append(",");
					}
					else
					if(context.getString(R.string.Sat).equals(day)){
						stringBuilder.append(context.getString(R.string.Sat_translate)).append(",");
					}
					else
					if(context.getString(R.string.Sun).equals(day)){
						stringBuilder.append(context.getString(R.string.Sun_translate)).append(",");
					}

				}
				// drop the trailing comma
				if(stringBuilder.length()>0){
					stringBuilder.setLength(stringBuilder.length()-1);
				}
				// For "Mon,Wed" this yields the two translated names joined by a comma. If no
				// entry matched, the result is an empty string, not null.
				convertDays=stringBuilder.toString();
			}

			return convertDays;
		}

		return null;
	}
}
