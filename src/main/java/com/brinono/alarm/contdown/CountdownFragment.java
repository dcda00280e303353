/*
 * Runs a countdown timer chosen on three wheels (hours, minutes, seconds). It also persists the
 * timer's state, start time and duration through Utils, so a recreated fragment can resume or
 * reset the display. Start stores these values, schedules CountDownReceiver for the end time,
 * posts an ongoing notification and begins a 100 ms Handler tick that redraws the remaining time.
 * Cancel clears the stored values, the notification and the alarm. When the activity's intent
 * carries the SNOOZE extra, a fixed ten-minute countdown starts at once instead of showing the
 * wheels. The wheels and the remaining-time panel are mutually exclusive; showWheel and hideWheel
 * switch between them.
 */
package com.brinono.alarm.contdown;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinono.alarm.MainActivity;
import com.brinono.alarm.R;
import com.brinono.alarm.receiver.CountDownReceiver;
import com.brinono.alarm.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class CountdownFragment extends Fragment implements View.OnClickListener {
	public static final String SNOOZE = "snooze";
	private RelativeLayout layout_wheel;
	private RelativeLayout layot_time_remains;
	/**
	 * Persisted through Utils.setStateCountDown and read back in onActivityCreated to decide
	 * whether a countdown is still running.
	 */
	public static final int STATE_STOP = 300;
	public static final int STATE_RUN = 301;
	/**
	 * Tick interval in milliseconds; it matches the single tenths-of-a-second digit in
	 * COUNTDOWN_FORMATTER.
	 */
	private final long mFrequency = 100;
	private final int TICK_WHAT = 3;
	private TextView countdown_remains;
	private Button start;
	private Button stop;
	private int hoursValue = 0;
	private int minutesValue = 00;
	private int secondsValue = 30;
	public static final String COUNTDOWN_FORMATTER = "%02d:%02d:%02d.%01d";
	/**
	 * Defaults to 30000 ms to match the initial 30-second wheel position; it is overwritten
	 * whenever a countdown starts or is restored.
	 */
	private long duration = secondsValue * 1000;
	private NotificationManager m_notificationMgr;
	private TextView countdownDescription;
	/**
	 * Formats the end time as weekday name plus 24-hour time for the description text and the
	 * notification.
	 */
	public final SimpleDateFormat sdf = new SimpleDateFormat("EEEE HH:mm",
			Locale.getDefault());
	private long startTime = System.currentTimeMillis();
	private Handler mHandler = new Handler() {
		public void handleMessage(Message m) {
			// The remaining time is recomputed from the wall clock on every tick, so message
			// delays do not accumulate into drift.
			long delta = System.currentTimeMillis() - startTime;
			if (delta < duration) {
				long display = duration - delta;
				updateCountDown(display);
				sendMessageDelayed(Message.obtain(this, TICK_WHAT), mFrequency);
			} else {
				// Once the elapsed time reaches the duration, no further tick is posted and the
				// wheels return; the stored RUN state is left as is and is corrected on the next
				// onActivityCreated.
				mHandler.removeMessages(TICK_WHAT);
				showWheel();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_notificationMgr = (NotificationManager) getActivity()
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops any pending tick so the handler does not touch this fragment's views after
		// destruction.
		mHandler.removeMessages(TICK_WHAT);
	}

	/**
	 * Splits milliseconds into fields. For example, 3723456 ms gives tenths (456/100)=4, seconds
	 * 3723%60=3, minutes 62%60=2 and hours 62/60=1, which displays as 01:02:03.4.
	 */
	private void updateCountDown(long display) {
		int milliseconds = ((int) (display % 1000)) / 100;
		long time = display / 1000;
		int seconds = (int) (time % 60);
		time = time / 60;
		int minute = (int) (time % 60);
		// The trailing %60 wraps hours above 59; wheel input is at most 23 hours.
		int hour = (int) (time / 60 % 60);
		countdown_remains.setText(String.format(Locale.getDefault(),
				COUNTDOWN_FORMATTER, hour, minute, seconds, milliseconds));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.count_down, null);
		layout_wheel = (RelativeLayout) view.findViewById(R.id.wheel_layout);
		layot_time_remains = (RelativeLayout) view
				.findViewById(R.id.no_wheel_layout);
		countdownDescription = (TextView) view
				.findViewById(R.id.countdown_description);
		countdown_remains = (TextView) view
				.findViewById(R.id.countdown_remains);
		countdown_remains.setText(String.format(Locale.getDefault(),
				COUNTDOWN_FORMATTER, 0, 0, 0, 0));
		start = (Button) view.findViewById(R.id.countdown_start);
		stop = (Button) view.findViewById(R.id.countdown_cancel);
		stop.setOnClickListener(this);
		start.setOnClickListener(this);
		WheelView hours = (WheelView) view.findViewById(R.id.hour);
		hours.setViewAdapter(new NumericWheelAdapter(getActivity(), 0, 23));
		hours.setCyclic(true);
		WheelView minutes = (WheelView) view.findViewById(R.id.mins);
		minutes.setViewAdapter(new NumericWheelAdapter(getActivity(), 0, 59,
				"%02d"));
		minutes.setCyclic(true);
		WheelView seconds = (WheelView) view.findViewById(R.id.seconds);
		seconds.setViewAdapter(new NumericWheelAdapter(getActivity(), 0, 59,
				"%02d"));
		seconds.setCyclic(true);
		// Aligns the seconds wheel with the 30-second default in secondsValue. The change
		// listeners are attached afterwards, so this does not go through setAvailableButton.
		seconds.setCurrentItem(secondsValue);
		minutes.addChangingListener(minutesListener);
		hours.addChangingListener(hourListener);
		seconds.addChangingListener(secondsListener);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle bundle = getActivity().getIntent().getExtras();
		// Only the presence of the SNOOZE key matters. The snooze countdown is stored and
		// scheduled exactly like one started from the Start button, but with a fixed 600000 ms
		// duration.
		if (bundle != null && bundle.containsKey(SNOOZE)) {
			//snooze for 10 minutes
			startTime = System.currentTimeMillis();
			duration = 10 * 60 * 1000;
			Utils.setStateCountDown(getActivity(),
					CountdownFragment.STATE_RUN);
			Utils.setStartTimeCountDown(getActivity(), startTime);
			Utils.setCountDownDuration(getActivity(), duration);
			new CountDownReceiver().startAlarm(getActivity(), startTime, duration);
			countdownDescription.setText(getString(R.string.timer_set_for,
					sdf.format(new Date(startTime + duration))));
			notify(getActivity(), startTime + duration);
			mHandler.sendMessageDelayed(Message.obtain(mHandler, TICK_WHAT),
					mFrequency);
			hideWheel();
		} else {
			// Without the snooze extra, the display is restored from the stored values. An expired
			// run is reset to STOP so later launches skip this check.
			int state = Utils.getStateCountDown(getActivity());
			if (state == STATE_RUN) {
				startTime = Utils.getStartTimeCountDown(getActivity());
				duration = Utils.getCountDownDuration(getActivity());
				long now = System.currentTimeMillis();
				long delta = now - startTime;
				if (delta < duration) {
					countdownDescription.setText(getString(
							R.string.timer_set_for,
							sdf.format(new Date(startTime + duration))));
					mHandler.sendMessageDelayed(
							Message.obtain(mHandler, TICK_WHAT), mFrequency);
					hideWheel();
				} else {
					Utils.setStateCountDown(getActivity(),
							CountdownFragment.STATE_STOP);
					showWheel();
				}
			} else {
				showWheel();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.countdown_start:
			startTime = System.currentTimeMillis();
			duration = getDuration();
			Utils.setStateCountDown(getActivity(), CountdownFragment.STATE_RUN);
			Utils.setCountDownDuration(getActivity(), duration);
			Utils.setStartTimeCountDown(getActivity(), startTime);
			// Removing pending ticks first keeps a second press from starting a second tick chain
			// that would redraw twice as often.
			mHandler.removeMessages(TICK_WHAT);
			mHandler.sendMessageDelayed(Message.obtain(mHandler, TICK_WHAT),
					mFrequency);
			CountDownReceiver countDownReceiver = new CountDownReceiver();
			countDownReceiver.startAlarm(getActivity(), startTime, duration);
			countdownDescription.setText(getString(R.string.timer_set_for,
					sdf.format(new Date(startTime + duration))));
			notify(getActivity(), startTime + duration);
			hideWheel();
			break;

		case R.id.countdown_cancel:
			Utils.setStateCountDown(getActivity(), STATE_STOP);
			// Zeroing the stored duration and start time means a later restore cannot find a
			// running countdown even if the state were read as RUN.
			Utils.setCountDownDuration(getActivity(), 0);
			Utils.setStartTimeCountDown(getActivity(), 0);
			mHandler.removeMessages(TICK_WHAT);
			countdown_remains.setText(String.format(Locale.getDefault(),
					COUNTDOWN_FORMATTER, 0, 0, 0, 0));
			m_notificationMgr.cancel(CountDownReceiver.NOTIFICATION_ID);
			stopAlarm();
			showWheel();
			break;
		}
	}

	/**
	 * AlarmManager cancels alarms whose PendingIntent matches this one: an intent for the same
	 * receiver component with request code 0. An alarm scheduled with a different request code or
	 * intent would not be cancelled.
	 */
	public void stopAlarm() {
		Intent intent = new Intent(getActivity(), CountDownReceiver.class);
		PendingIntent pi = PendingIntent
				.getBroadcast(getActivity(), 0, intent, 0);
		AlarmManager am = (AlarmManager) getActivity().getSystemService(
				Context.ALARM_SERVICE);
		am.cancel(pi);
	}

	public void notify(Context context, long alertTime) {
		final String text = getString(R.string.timer_set_for,
				sdf.format(new Date(alertTime)));
		NotificationManager m_notificationMgr = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Bundle bundle = new Bundle();
		bundle.putInt(MainActivity.TAB, 2);// 2 = count down fragment
		final Intent notificationIntent = new Intent(context,
				MainActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notificationIntent.putExtras(bundle);
		// The later setAutoCancel(false) overrides the earlier true. Together with
		// setOngoing(true), this keeps the notification until it is cancelled by its shared ID.
		// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request code 10, so tapping
		// always opens the countdown tab with the current extras.
		NotificationCompat.Builder nb = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.countdown_small).setAutoCancel(true)
				.setTicker(getString(R.string.timer_set))
				.setContentText(text)
				.setContentIntent(
						PendingIntent.getActivity(context, 10,
								notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT))
				.setWhen(System.currentTimeMillis())
				.setContentTitle(getString(R.string.timer_set)).setAutoCancel(false).setOngoing(true);
		Notification notification = nb.build();
		m_notificationMgr.notify(CountDownReceiver.NOTIFICATION_ID, notification);
	}

	private void showWheel() {
		layout_wheel.setVisibility(View.VISIBLE);
		layot_time_remains.setVisibility(View.GONE);
	}

	private void hideWheel() {
		layout_wheel.setVisibility(View.GONE);
		layot_time_remains.setVisibility(View.VISIBLE);
	}

	/**
	 * Converts wheel values to milliseconds, doing the arithmetic in int before widening. The
	 * maximum is 23:59:59, which gives 86399 seconds, so it cannot overflow. For example, 1 h 2
	 * min 3 s gives 3723 s, which becomes 3723000 ms.
	 */
	private long getDuration() {
		duration = hoursValue * 60 * 60 + minutesValue * 60 + secondsValue;
		duration = duration * 1000;
		return duration;
	}

	/**
	 * Disables Start when all three wheels read zero, so a zero-length countdown cannot be started
	 * from the wheels.
	 */
	private void setAvailableButton() {
		boolean isDisable = secondsValue == 0 && hoursValue == 0 && minutesValue == 0;
		start.setEnabled(!isDisable);
	}

	/**
	 * Each wheel listener stores its new value and rechecks the Start button; the duration is
	 * computed only when Start is pressed.
	 */
	final OnWheelChangedListener hourListener = new OnWheelChangedListener() {

		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			hoursValue = newValue;
			setAvailableButton();
		}
	};

	final OnWheelChangedListener minutesListener = new OnWheelChangedListener() {

		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			minutesValue = newValue;
			setAvailableButton();
		}
	};

	final OnWheelChangedListener secondsListener = new OnWheelChangedListener() {

		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			secondsValue = newValue;
			setAvailableButton();
		}

	};
}
