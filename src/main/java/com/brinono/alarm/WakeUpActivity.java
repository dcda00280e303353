/*
 * Runs the full-screen ringing screen for one alarm. It loads the alarm's database row by the id
 * from the launch intent, then plays the alarm's sound, vibrates in Morse code, and either sets
 * the alarm stream volume or raises it step by step. The user leaves through snooze (button or
 * shake) or dismiss, and after ten minutes an auto-cancel runnable calls dismiss. Both snooze and
 * dismiss write the row back synchronously, notify observers of the alarm URI, and ask
 * ScheduleManager to schedule alarms again before finishing. Fields filled by the query (the
 * player, the vibrator and the ramp handler) stay null if no row is found.
 */
package com.brinono.alarm;

import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.brinono.alarm.db.AlarmColumns;
import com.brinono.alarm.db.AlarmQuery;
import com.brinono.alarm.model.AlarmObject;
import com.brinono.alarm.util.MorseCodeConverter;
import com.brinono.alarm.util.ShakeEventListener;
import com.brinono.alarm.util.WakeLocker;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class WakeUpActivity extends FragmentActivity {

	/**
	 * Time before the screen dismisses itself: 600000 ms is ten minutes.
	 */
	public static final int AUTO_CANCEL = 600000;//in milliseconds
	/**
	 * Delay in milliseconds between volume raises while the crescendo ramp runs.
	 */
	private final long mFrequency = 3000; 
	public static final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm",
			Locale.getDefault());
	private ShakeEventListener mSensorListener;
	private SensorManager mSensorManager;
	private Handler m_handler;
	/**
	 * Volume ramp: each pass compares the alarm stream's current level with the target, then
	 * either stops or raises one step and re-posts itself. Example: alarmVolume 50 on a stream
	 * whose maximum is 7 gives a target of 3. Starting from 0, it raises at 0, 3 and 6 seconds and
	 * stops at the 9-second pass.
	 */
	Runnable m_statusChecker = new Runnable() {
		@Override
		public void run() {
			try {
				WakeUpActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						int currentVolume = audioManager
								.getStreamVolume(AudioManager.STREAM_ALARM);
						int streamMaxVolume = audioManager
								.getStreamMaxVolume(AudioManager.STREAM_ALARM);
						// Integer percent of the stream maximum, rounded down. A stored volume of
						// 0 gives a target of 0, so the ramp stops on its first pass.
						int volume = (alarmVolume * streamMaxVolume) / 100;

						if (volume <= currentVolume)
							stopRepeatingTask();
						else {
							audioManager.adjustStreamVolume(
									AudioManager.STREAM_ALARM,
									AudioManager.ADJUST_RAISE,
									AudioManager.FLAG_ALLOW_RINGER_MODES);
							m_handler
									.postDelayed(m_statusChecker, mFrequency);
						}
					}
				});
			} catch (Exception e) {
				 e.printStackTrace();
			}
		}
	};

	/**
	 * Runs the first pass directly, and later passes are posted on m_handler, so onQueryComplete
	 * creates m_handler before anything calls this.
	 */
	void startRepeatingTask() {
		m_statusChecker.run();
	}

	/**
	 * Removes only a pending pass; the null check covers an alarm row that never loaded.
	 */
	void stopRepeatingTask() {
		if (m_handler != null)
			m_handler.removeCallbacks(m_statusChecker);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The wake lock taken in onCreate is released as soon as the screen is no longer visible.
		WakeLocker.release();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Shake detection listens only while the activity is in the foreground; onPause
		// unregisters the same listener.
		mSensorManager.registerListener(mSensorListener,
				mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	protected void onPause() {
		mSensorManager.unregisterListener(mSensorListener);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the pending auto-cancel so dismiss is not run after the activity is destroyed.
		if (handlerCancel != null)
			handlerCancel.removeCallbacks(cancelWakeUp);
	}

	private TextView currentTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The mask and the value are the same, so both flags are turned on.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		WakeLocker.acquire(this);
		setContentView(R.layout.countdown_get_up_screen);
		handlerCancel = new Handler();
		// Starts the ten-minute auto-dismiss timer; snooze, dismiss and onDestroy each remove it.
		handlerCancel.postDelayed(cancelWakeUp, AUTO_CANCEL);
		currentTime = ((TextView) findViewById(R.id.wake_up_current_time));
		currentTime.setText(sdf.format(Calendar.getInstance(Locale.getDefault())
				.getTime()));
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mSensorListener = new ShakeEventListener();
		// A shake counts as a snooze, passing a null view like the other internal call.
		mSensorListener
				.setOnShakeListener(new ShakeEventListener.OnShakeListener() {
					public void onShake() {
						snooze(null);
					}
				});
		// Both extras are read only when the _ID key is present; the repeat value is later
		// replaced by the one in the database row.
		if (getIntent() != null) {
			if (getIntent().getExtras() != null) {
				if (getIntent().getExtras().containsKey(AlarmColumns._ID.getName())) {
					id = getIntent().getExtras().getString(AlarmColumns._ID.getName());
					repeating = getIntent().getExtras().getString(
							AlarmColumns.REPEAT.getName());
				}
			}
		}
		// Callbacks arrive on the thread that created the handler, here the UI thread, so they can
		// change the window and views.
		asyncQueryHandler = new AsyncQueryHandler(getContentResolver()) {
			@Override
			protected void onQueryComplete(int token, Object cookie,
					Cursor cursor) {
				super.onQueryComplete(token, cookie, cursor);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						// The scheduled time, snooze count, accumulated extra time and repeat days
						// are kept so snooze and dismiss can write them back.
						timeOnLong = cursor.getLong(cursor
								.getColumnIndex(AlarmColumns.TIME_IN_LONG.getName()));
						snoozedTimes = cursor.getInt(cursor
								.getColumnIndex(AlarmColumns.IS_SNOOZED.getName()));
						extra = cursor.getLong(cursor
								.getColumnIndex(AlarmColumns.EXTRA_TIME.getName()));
						repeating = cursor.getString(cursor
								.getColumnIndex(AlarmColumns.REPEAT.getName()));
						// m_handler and vibrator must exist before playAlarmSound, which may start
						// the ramp and the vibration that use them.
						m_handler = new Handler();
						getWindow().addFlags(
								WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
										| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
										| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

						vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
						try {
							mediaPlayer = playAlarmSound(cursor);
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (SecurityException e) {
							e.printStackTrace();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// The cursor is closed whether or not a row was found; with no row, nothing
					// plays and no ramp starts.
					cursor.close();
				}
			}

			// Runs only for updates started through this handler; snooze and dismiss update
			// through the content resolver directly.
			@Override
			protected void onUpdateComplete(int token, Object cookie,
					int result) {
				super.onUpdateComplete(token, cookie, result);
				try {
					getContentResolver().notifyChange(
							AlarmObject.CONTENT_URI,
							null);
					ScheduleManager.getInstance().scheduleAlarm(
							WakeUpActivity.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		};
		// Token 0 and a null cookie: one query for the row whose _ID equals id.
		asyncQueryHandler.startQuery(0, null, AlarmObject.CONTENT_URI,
				AlarmQuery.PROJECTION, AlarmColumns._ID.getName() + "=?",
				new String[] { id }, null);
	}

	private AsyncQueryHandler asyncQueryHandler;
	private String id = null;
	private MediaPlayer mediaPlayer;
	private Vibrator vibrator;
	private int alarmVolume;
	private AudioManager audioManager;
	private String repeating = null;
	private int snoozedTimes = 0;
	private long timeOnLong;
	private long extra;
	private Handler handlerCancel;

	/**
	 * Picks a sound URI, applies vibration and volume, and returns the player. The player is
	 * prepared and started only for sound types other than 0.
	 */
	private MediaPlayer playAlarmSound(Cursor alarm) throws IllegalArgumentException,
			SecurityException, IllegalStateException, IOException {
		String sAlert;
		sAlert = alarm.getString(alarm.getColumnIndex(AlarmColumns.RINGTONE_URI.getName()));

		alarmVolume = alarm.getInt(alarm
				.getColumnIndex(AlarmColumns.ALARM_VOLUME.getName()));
		boolean improve = alarm.getInt(alarm
				.getColumnIndex(AlarmColumns.VOLUME_SRECENDO.getName())) == 1;
		boolean vibrate_enable = alarm.getInt(alarm
				.getColumnIndex(AlarmColumns.VIBRATE.getName())) == 1;
		int ring_music = alarm.getInt(alarm
				.getColumnIndex(AlarmColumns.SOUND_TYPE.getName()));

		// Type 1 uses the ringtone URI and type 2 the music URI; type 0 and any other value keep
		// the ringtone URI read above.
		switch (ring_music) {
		case 0:
			break;
		case 1:
			sAlert = alarm.getString(alarm.getColumnIndex(AlarmColumns.RINGTONE_URI.getName()));
			break;
		case 2:
			sAlert = alarm.getString(alarm.getColumnIndex(AlarmColumns.MUSIC_URI.getName()));
			break;
		default:
			break;
		}
		// A null or empty URI falls back to the system default alarm sound.
		if (TextUtils.isEmpty(sAlert))
			sAlert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
					.toString();

		// Here we vibrate
		if (vibrate_enable) {
			String convert_from_string = "wake up ";
			// Repeat index 0 loops the Morse pattern from its start until vibrator.cancel runs in
			// snooze or dismiss.
			long[] pattern = MorseCodeConverter.pattern(convert_from_string);
			vibrator.vibrate(pattern, 0);
		}
		Uri alert = Uri.parse(sAlert);
		MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(this, alert);
		} catch (IOException e) {
			// The stored sound is stale or unreadable: the default alarm sound plays
			e.printStackTrace();
			// reset returns the player to its idle state so a second data source can be set.
			player.reset();
			player.setDataSource(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
		}
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		int streamMaxVolume = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_ALARM);
		// Crescendo starts the alarm stream at 0 and lets m_statusChecker raise it; otherwise the
		// target volume is set once.
		if (improve) {
			audioManager.setStreamVolume(AudioManager.STREAM_ALARM, 0,
					audioManager.getRingerMode());
			startRepeatingTask();

		} else {
			// Example: alarmVolume 80 with a maximum of 7 gives 560 / 100 = 5.
			int volume = (alarmVolume * streamMaxVolume) / 100;
			audioManager.setStreamVolume(AudioManager.STREAM_ALARM, volume,
					audioManager.getRingerMode());
		}
		// For sound type 0, the player is returned unprepared and no sound plays.
		if (ring_music != 0) {
			player.setAudioStreamType(AudioManager.STREAM_ALARM);
			player.setLooping(true);
			player.prepare();
			player.start();
		}
		return player;

	}

	/**
	 * Runs after AUTO_CANCEL and calls dismiss on the UI thread, as if the user had pressed
	 * dismiss.
	 */
	final Runnable cancelWakeUp = new Runnable() {
		@Override
		public void run() {
			try {
				WakeUpActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismiss(null);
					}
				});
			} catch (Exception e) {
				 e.printStackTrace();
			}
		}
	};

	/**
	 * Stops the sound, the ramp and the auto-cancel, then stores one more snooze and the larger
	 * extra time before rescheduling.
	 */
	public void snooze(View v) {
		if (handlerCancel != null)
			handlerCancel.removeCallbacks(cancelWakeUp);
		try {
			mediaPlayer.stop();
			mediaPlayer.release();
		} catch (Exception e) {
			 e.printStackTrace();
		}

		stopRepeatingTask();
		// extra grows by how far the current time is past timeOnLong. Example: with extra 0,
		// snoozing 120000 ms after timeOnLong stores 120000.
		extra = extra
				+ (Calendar.getInstance(Locale.getDefault()).getTimeInMillis() - timeOnLong);
		ContentValues contentValues = new ContentValues();
		contentValues.put(AlarmColumns.IS_SNOOZED.getName(), snoozedTimes + 1);
		contentValues.put(AlarmColumns.EXTRA_TIME.getName(), extra);
		// The new snooze values are written before scheduleAlarm, so rescheduling runs after they
		// are stored.
		getContentResolver().update(
				AlarmObject.CONTENT_URI,
				contentValues, AlarmColumns._ID.getName() + "=?",
				new String[] { id });
		getContentResolver().notifyChange(AlarmObject.CONTENT_URI,
				null);

		// ------Fire the alarms again-------
		ScheduleManager.getInstance().scheduleAlarm(this);

		if (vibrator != null)
			vibrator.cancel();
		finish();
	}

	@Override
	public void onBackPressed() {
		// do nothing
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes these keys. Together with the empty onBackPressed, this leaves
		// snooze, dismiss and auto-cancel as the ways out.
		if (keyCode == KeyEvent.KEYCODE_HOME
				|| keyCode == KeyEvent.KEYCODE_MENU
				|| keyCode == KeyEvent.KEYCODE_BACK)

			// Do nothing
			return true;
		else
			return super.onKeyDown(keyCode, event);
	}

	/**
	 * Ends ringing for good: clears the snooze count and extra time, and turns off an alarm that
	 * does not repeat.
	 */
	public void dismiss(View v) {
		if (handlerCancel != null)
			handlerCancel.removeCallbacks(cancelWakeUp);
		try {
			mediaPlayer.stop();
			mediaPlayer.release();
		} catch (Exception e) {
			 e.printStackTrace();
		}
		stopRepeatingTask();
		/**
		 * reset snooze timer
		 */
		ContentValues contentValues = new ContentValues();
		contentValues.put(AlarmColumns.IS_SNOOZED.getName(), 0);
		contentValues.put(AlarmColumns.EXTRA_TIME.getName(), 0);

		// A null or empty repeat value marks a one-time alarm, so it is set inactive; repeating
		// alarms stay active.
		if (repeating == null || TextUtils.isEmpty(repeating))
			contentValues.put(AlarmColumns.IS_ACTIVE.getName(), 0);

		getContentResolver().update(
				AlarmObject.CONTENT_URI,
				contentValues, AlarmColumns._ID.getName() + "=?",
				new String[] { id });
		getContentResolver().notifyChange(AlarmObject.CONTENT_URI,
				null);

		// ------Fire the alarms again-------
		ScheduleManager.getInstance().scheduleAlarm(this);

		finish();
		// finish only requests closing, so the vibration is still cancelled after it.
		if (vibrator != null)
			vibrator.cancel();
	}
}
