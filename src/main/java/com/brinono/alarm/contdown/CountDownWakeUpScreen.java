/*
 * Shows a full-screen alarm that loops the default alarm ringtone and displays the time at which
 * the screen opened. The alarm stops in one of two ways. Shaking the device or the snooze handler
 * releases the player and returns to the main activity with extras that make the countdown tab
 * start a snooze. The dismiss handler only releases the player and closes the screen. onCreate
 * must run first, because it creates the sensor manager, the shake listener and the player that
 * the later callbacks use.
 */
package com.brinono.alarm.contdown;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.brinono.alarm.MainActivity;
import com.brinono.alarm.R;
import com.brinono.alarm.util.ShakeEventListener;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class CountDownWakeUpScreen extends FragmentActivity {
	/**
	 * Shared 24-hour hours:minutes formatter. onCreate uses it once, so the displayed time is not
	 * refreshed while the screen stays open.
	 */
	public static final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm",
			Locale.getDefault());
	/**
	 * Assigned only when playAlarmSound returns normally; if that throws, the field stays null and
	 * the later stop/release calls fail inside their catch blocks.
	 */
	private MediaPlayer mediaPlayer;
	private SensorManager mSensorManager;
	private ShakeEventListener mSensorListener;
	private TextView currentTime;

	@Override
	protected void onResume() {
		super.onResume();
		// Shake detection is active only between onResume and onPause, so the accelerometer is not
		// listened to while the screen is hidden.
		mSensorManager.registerListener(mSensorListener, mSensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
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
		// Stops and releases the sound even when the screen is destroyed without any button or
		// shake; if snooze or dismiss already released the player, the repeated stop throws and is
		// caught there.
		dismiss(null);
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while the alarm is ringing
		return;
	}

	/**
	 * Returning true consumes these keys so their default handling does not run; all other keys
	 * pass through to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_MENU
				|| keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.countdown_get_up_screen);
		currentTime = (TextView) findViewById(R.id.wake_up_current_time);
		currentTime.setText(sdf.format(Calendar.getInstance(Locale.getDefault())
				.getTime()));
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mSensorListener = new ShakeEventListener();
		// A shake calls the same path as the snooze button, passing null because no view is
		// involved.
		mSensorListener
				.setOnShakeListener(new ShakeEventListener.OnShakeListener() {

					public void onShake() {
						snooze(null);
					}
				});
		try {
			mediaPlayer = playAlarmSound();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the alarm stream to a fifth of its maximum using integer division (a maximum of 7 gives
	 * 1) before playback; this changes the system alarm volume, not just this player's. prepare is
	 * synchronous, so start runs only once the default alarm URI is loaded, and looping keeps it
	 * ringing until snooze or dismiss.
	 */
	private MediaPlayer playAlarmSound()
			throws IllegalArgumentException, SecurityException,
			IllegalStateException, IOException {
		Uri alert = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_ALARM);
		MediaPlayer player = new MediaPlayer();
		player.setDataSource(this, alert);
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int streamMaxVolume = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_ALARM);
		audioManager.setStreamVolume(AudioManager.STREAM_ALARM,
				streamMaxVolume / 5,
				AudioManager.FLAG_ALLOW_RINGER_MODES | AudioManager.FLAG_PLAY_SOUND);
		player.setAudioStreamType(AudioManager.STREAM_ALARM);
		player.setLooping(true);
		player.prepare();
		player.start();
		return player;
	}

	/**
	 * Takes a View so it can serve as a layout click handler. CLEAR_TOP brings an existing main
	 * activity to the front and removes activities above it. The countdown fragment only checks
	 * that the SNOOZE key exists, so the true value itself is not read.
	 */
	public void snooze(View view) {
		try {
			mediaPlayer.stop();
			mediaPlayer.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Bundle bundle = new Bundle();
		bundle.putInt(MainActivity.TAB, 2);// 2 = main activity count down fragment
		bundle.putBoolean(CountdownFragment.SNOOZE, true);
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtras(bundle);
		startActivity(intent);
		this.finish();
	}

	/**
	 * Ends the alarm without rescheduling anything; the countdown state saved by the fragment is
	 * left unchanged.
	 */
	public void dismiss(View view) {
		try {
			mediaPlayer.stop();
			mediaPlayer.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.finish();
	}

}
