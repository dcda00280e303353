/*
 * Drives the countdown page of the main activity: setting the duration with the wheels, starting,
 * cancelling, reopening while it runs, and ringing after its alarm fires. Each test starts from
 * the activity that startApp opens on page 2. ring starts the countdown, sends the scheduled
 * alarm's pending intent and builds the wake-up screen from the started activity. Timings are
 * checked by advancing the main looper's simulated clock, and alarms, notifications and volumes
 * are read through Robolectric's shadows.
 */
package com.brinono.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.brinono.alarm.contdown.CountDownWakeUpScreen;
import com.brinono.alarm.receiver.CountDownReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CountdownTest {

	private Application app;
	private MainActivity main;

	@Before
	public void startApp() {
		app = RuntimeEnvironment.getApplication();
		// Gives every media source a 60-second duration and no preparation delay, so a player
		// opened by the code under test has media info to prepare and play.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Tab 2 selects the countdown page.
		main = open(new Intent(app, MainActivity.class).putExtra("tab", 2));
	}

	@Test
	public void theWheelsSetTheDurationAndStartSetsTheAlarm() throws Exception {
		View start = main.findViewById(R.id.countdown_start);
		assertTrue(start.isEnabled());
		// Turning the seconds 30 items down leaves a duration for which start is disabled. Turning
		// the minutes by 2 and the seconds by 5 then gives 2:05, which is 125000 ms, the trigger
		// offset checked below.
		turn(R.id.seconds, -30);
		assertFalse(start.isEnabled());
		turn(R.id.mins, 2);
		turn(R.id.seconds, 5);
		assertTrue(start.isEnabled());

		start.performClick();
		// This is read right after the click as the alarm's base. The alarm is an elapsed-realtime
		// wakeup, so its trigger should be this value plus 125000 ms, within a second.
		long set = SystemClock.elapsedRealtime();
		assertEquals(View.VISIBLE, main.findViewById(R.id.no_wheel_layout).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.wheel_layout).getVisibility());
		assertTrue(text(R.id.countdown_description).startsWith("Timer set for "));
		// Advances the looper clock so the remaining-time display ticks; 200 ms into 2:05 it still
		// reads 00:02:.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(text(R.id.countdown_remains), text(R.id.countdown_remains).startsWith("00:02:"));
		assertEquals("Timer set", shadowOf(notifications().getActiveNotifications()[0].getNotification())
				.getContentTitle());

		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
		assertEquals(set + 125000, alarm.triggerAtTime, 1000);
		assertEquals(CountDownReceiver.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void cancelResetsEverything() throws Exception {
		main.findViewById(R.id.countdown_start).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		main.findViewById(R.id.countdown_cancel).performClick();

		// The default duration is started unchanged. Cancel must restore the zero display and the
		// wheels, and clear both the notification and the scheduled alarm.
		assertEquals("00:00:00.0", text(R.id.countdown_remains));
		assertEquals(View.VISIBLE, main.findViewById(R.id.wheel_layout).getVisibility());
		assertEquals(0, notifications().getActiveNotifications().length);
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void aRunningCountdownShowsAgainOnANewPage() throws Exception {
		main.findViewById(R.id.countdown_start).performClick();
		String description = text(R.id.countdown_description);
		// A fresh activity on the same page must show the running countdown, not the wheels. The
		// remaining time must start with 00:00: but not be zero, so the default duration is under
		// a minute.
		main = open(new Intent(app, MainActivity.class).putExtra("tab", 2));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

		assertEquals(View.VISIBLE, main.findViewById(R.id.no_wheel_layout).getVisibility());
		assertEquals(description, text(R.id.countdown_description));
		assertTrue(text(R.id.countdown_remains), text(R.id.countdown_remains).startsWith("00:00:"));
		assertNotEquals("00:00:00.0", text(R.id.countdown_remains));
	}

	@Test
	public void theFiredCountdownRingsUntilDismissed() throws Exception {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// The ring volume is set to 6 first, so the test can show that ringing leaves it
		// unchanged.
		audio.setStreamVolume(AudioManager.STREAM_RING, 6, 0);
		CountDownWakeUpScreen ringing = ring();
		MediaPlayer player = ReflectionHelpers.getField(ringing, "mediaPlayer");
		assertTrue(player.isPlaying());
		// the alarm stream that it plays on is set, the ringer stays as it was
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM) / 5,
				audio.getStreamVolume(AudioManager.STREAM_ALARM));
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_RING));
		assertEquals(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
				shadowOf(player).getDataSource());
		// The "Timer set" notification posted at start must be gone once the countdown has fired.
		assertEquals(0, notifications().getActiveNotifications().length);

		ringing.findViewById(R.id.dismiss_wake_up).performClick();
		assertTrue(ringing.isFinishing());
		assertFalse(player.isPlaying());
	}

	@Test
	public void snoozeReturnsToTheCountdownRunningTenMinutes() throws Exception {
		ring().findViewById(R.id.snooze_wake_up).performClick();
		assertSnoozedCountdown();
	}

	@Test
	public void shakingSnoozesTheCountdown() throws Exception {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		CountDownWakeUpScreen ringing = ring();
		// Sends three readings 200 ms apart, with nanosecond timestamps, each 25 along x on top of
		// gravity along z; this must count as a shake and snooze the screen.
		for (long time = 0; time < 600; time += 200) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
					.setValues(new float[] { 25, 0, SensorManager.GRAVITY_EARTH }).setTimestamp(time * 1000000)
					.build());
		}
		assertTrue(ringing.isFinishing());
		assertSnoozedCountdown();
	}

	private void assertSnoozedCountdown() {
		// Snoozing starts the main activity again. Its intent is opened as a new activity to check
		// that it lands on page 2 with the countdown running.
		Intent back = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		// The snooze alarm must trigger 10 minutes after this time, within a second; 200 ms later
		// the display still reads 00:09:.
		long snoozed = SystemClock.elapsedRealtime();
		main = open(back);
		assertEquals(2, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
		assertEquals(View.VISIBLE, main.findViewById(R.id.no_wheel_layout).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(text(R.id.countdown_remains), text(R.id.countdown_remains).startsWith("00:09:"));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(snoozed + 10 * 60 * 1000, alarm.triggerAtTime, 1000);
	}

	/** Starts the countdown and fires the alarm that it sets */
	private CountDownWakeUpScreen ring() throws Exception {
		main.findViewById(R.id.countdown_start).performClick();
		// Unlike peekNextScheduledAlarm, getNextScheduledAlarm also takes the alarm off the
		// shadow's list. Sending its operation delivers the intent it holds.
		alarms().getNextScheduledAlarm().operation.send();
		UiWait.settle();
		Intent wakeUp = shadowOf(app).getNextStartedActivity();
		return Robolectric.buildActivity(CountDownWakeUpScreen.class, wakeUp).setup().get();
	}

	/** Drags the wheel by a number of items, upwards for the next ones */
	private void turn(int wheel, int items) {
		TextView view = (TextView) main.findViewById(wheel);
		float step = Math.max(1, view.getLineHeight());
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 1000, 0));
		// The drag ends half a step past the item count: 2 items drag 2.5 line heights up and -30
		// drags 30.5 down. A view that truncates the distance to whole line heights therefore
		// turns by exactly the given items, and 0 gives no drag.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0,
				1000 - (items + Math.signum(items) / 2) * step, 0));
	}

	private MainActivity open(Intent intent) {
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
