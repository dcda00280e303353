package com.brinono.alarm.util;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Listens to the accelerometer and tells its listener when the phone is shaken: several strong jolts within a
 * short time.
 */
public class ShakeEventListener implements SensorEventListener {

	/** Acceleration beyond gravity, in m/s², that counts as a jolt */
	private static final float MIN_FORCE = 10;

	/** Jolts that make a shake */
	private static final int MIN_JOLTS = 3;

	/** Time in milliseconds within which the jolts of a shake fall */
	private static final long MAX_SHAKE_DURATION = 1000;

	private OnShakeListener mShakeListener;

	private long mFirstJoltTime;

	private int mJolts;

	public interface OnShakeListener {
		void onShake();
	}

	public void setOnShakeListener(OnShakeListener listener) {
		mShakeListener = listener;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		double force = Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH;
		if (Math.abs(force) < MIN_FORCE) {
			return;
		}
		long now = event.timestamp / 1000000;
		if (mJolts == 0 || now - mFirstJoltTime > MAX_SHAKE_DURATION) {
			mFirstJoltTime = now;
			mJolts = 0;
		}
		mJolts++;
		if (mJolts >= MIN_JOLTS) {
			mJolts = 0;
			if (mShakeListener != null) {
				mShakeListener.onShake();
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
