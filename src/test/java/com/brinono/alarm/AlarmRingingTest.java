/*
 * Follows alarms from scheduling to ringing: which alarm AlarmManager holds and when, what the
 * ringing screen plays, at what volume and with what vibration, and how snooze, shake and dismiss
 * change the row and the schedule. Tests insert rows straight through the content provider and
 * make the app schedule again by sending ACTION_DATE_CHANGED. ring() then fires the held pending
 * intent, runs the service it leads to and builds the WakeUpActivity that follows, keeping its
 * controller in screen. MorseCodeConverter and ShakeEventListener are also checked directly with
 * worked inputs.
 */
package com.brinono.alarm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import com.brinono.alarm.db.AlarmColumns;
import com.brinono.alarm.model.AlarmObject;
import com.brinono.alarm.util.MorseCodeConverter;
import com.brinono.alarm.util.ShakeEventListener;
import com.brinono.alarm.wakeup.AlarmButlerService;
import com.brinono.alarm.wakeup.WakefulIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AlarmRingingTest {

	/**
	 * Alarm times are written in the HH:mm form the rows store; DAY gives English short day names,
	 * the form REPEAT stores.
	 */
	private static final SimpleDateFormat HH_MM = new SimpleDateFormat("HH:mm", Locale.getDefault());
	private static final SimpleDateFormat DAY = new SimpleDateFormat("EEE", Locale.ENGLISH);

	private Application app;
	private Sensor accelerometer;
	private ActivityController<WakeUpActivity> screen;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Every data source gets a 60 second length and no preparation delay, so setting one and
		// playing it succeeds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors()).addSensor(accelerometer);
	}

	@Test
	public void theNearestActiveAlarmIsScheduledAndShown() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Calendar inOneHour = minutesFromNow(60);
		// The later alarm is inserted first, so the choice must come from time, not insertion
		// order.
		insert(HH_MM.format(minutesFromNow(120).getTime()), "");
		String id = insert(HH_MM.format(inOneHour.getTime()), "");

		// the app schedules again whenever the date changes
		app.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
		UiWait.settle();

		assertEquals(1, alarms().getScheduledAlarms().size());
		assertScheduled(id, inOneHour);
		// The notification, the list header and a toast all show the same next time, as short day
		// and HH:mm.
		String next = "Next alarm: " + new SimpleDateFormat("EEE HH:mm", Locale.getDefault()).format(inOneHour.getTime());
		assertEquals(next, shadowOf(notifications().getActiveNotifications()[0].getNotification())
				.getContentText());
		String header = ((TextView) main.findViewById(R.id.alarm_schedule)).getText().toString();
		assertTrue(header, header.startsWith(next + "\nTime remaining: "));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The alarm is set for "));
	}

	@Test
	public void aRepeatingAlarmGoesOffOnItsNextChosenDay() throws Exception {
		Calendar today = Calendar.getInstance();
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		// today's midnight has passed: next week
		String weekly = insert("00:00", DAY.format(today.getTime()) + "OV=I=XseparatorX=I=VO");
		schedule();
		// A week on from today, so the expected time is midnight of the same weekday next week.
		today.add(Calendar.DATE, 7);
		assertScheduled(weekly, midnight(today));

		// Tomorrow's midnight is nearer than the weekly alarm, so it becomes the held one.
		String nextDay = insert("00:00", DAY.format(tomorrow.getTime()) + "OV=I=XseparatorX=I=VO");
		schedule();
		assertScheduled(nextDay, midnight(tomorrow));
	}

	@Test
	public void aOneTimeAlarmWhoseTimeHasPassedGoesOffTomorrow() throws Exception {
		String id = insert("00:00", "");
		schedule();
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		assertScheduled(id, midnight(tomorrow));
	}

	@Test
	public void withNoActiveAlarmNothingStaysSet() throws Exception {
		String id = insert("07:30", "");
		schedule();
		assertEquals(1, notifications().getActiveNotifications().length);

		ContentValues off = new ContentValues();
		off.put(AlarmColumns.IS_ACTIVE.getName(), 0);
		app.getContentResolver().update(AlarmObject.CONTENT_URI, off, "_id=" + id, null);
		schedule();
		// Turning the only alarm off must remove both the notification and the held alarm.
		assertEquals(0, notifications().getActiveNotifications().length);
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void theFiredAlarmRingsAndDismissesItselfAfterTenMinutes() throws Exception {
		String id = insert(HH_MM.format(minutesFromNow(1).getTime()), "");
		String music = "content://media/external/audio/media/7";
		ContentValues settings = new ContentValues();
		settings.put(AlarmColumns.SOUND_TYPE.getName(), 2);
		settings.put(AlarmColumns.MUSIC_URI.getName(), music);
		settings.put(AlarmColumns.VIBRATE.getName(), 1);
		settings.put(AlarmColumns.ALARM_VOLUME.getName(), 60);
		app.getContentResolver().update(AlarmObject.CONTENT_URI, settings, "_id=" + id, null);
		// the edit screen last opened another alarm
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(app.getString(R.string.add_alarm_sound_type), "1")
				.putInt(app.getString(R.string.add_alarm_volume), 100).commit();
		schedule();

		String before = HH_MM.format(Calendar.getInstance().getTime());
		WakeUpActivity ringing = ring(id);
		String shown = ((TextView) ringing.findViewById(R.id.wake_up_current_time)).getText().toString();
		// The shown time may be the minute before or after ringing, since a minute can roll over
		// between the reads.
		assertTrue(shown, shown.equals(before) || shown.equals(HH_MM.format(Calendar.getInstance().getTime())));

		MediaPlayer player = player(ringing);
		assertTrue(player.isPlaying());
		// The row's music plays, not the sound type left in shared preferences.
		assertEquals(DataSource.toDataSource(app, Uri.parse(music)), shadowOf(player).getDataSource());
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// The row's 60 is a share of the stream maximum in integer math: with a maximum of 7, 60 *
		// 7 / 100 gives 4.
		assertEquals(60 * audio.getStreamMaxVolume(AudioManager.STREAM_ALARM) / 100,
				audio.getStreamVolume(AudioManager.STREAM_ALARM));
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		// Vibration spells "wake up " in Morse; the trailing space ends the pattern with a 700 ms
		// word gap.
		assertArrayEquals(MorseCodeConverter.pattern("wake up "), shadowOf(vibrator).getPattern());
		assertFalse(((PowerManager.WakeLock) ReflectionHelpers.getStaticField(WakefulIntentService.class,
				"lockStatic")).isHeld());

		// the screen goes off and on again while it rings
		screen.pause().resume();
		// Ten minutes ringing with no button pressed dismiss the screen and turn this one-time
		// alarm off.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
		assertTrue(ringing.isFinishing());
		assertEquals("0", AlarmEditingTest.value(app, id, AlarmColumns.IS_ACTIVE));
	}

	@Test
	public void aStaleSoundRingsWithTheDefaultAlarmSound() throws Exception {
		String id = insert(HH_MM.format(minutesFromNow(1).getTime()), "");
		Uri gone = Uri.parse("content://media/external/audio/media/8");
		// Setting the missing file throws, and the screen must fall back to the system's default
		// alarm sound.
		ShadowMediaPlayer.addException(DataSource.toDataSource(app, gone), new IOException("no such file"));
		ContentValues music = new ContentValues();
		music.put(AlarmColumns.SOUND_TYPE.getName(), 2);
		music.put(AlarmColumns.MUSIC_URI.getName(), gone.toString());
		app.getContentResolver().update(AlarmObject.CONTENT_URI, music, "_id=" + id, null);
		schedule();

		MediaPlayer player = player(ring(id));
		assertTrue(player.isPlaying());
		assertEquals(DataSource.toDataSource(app, Settings.System.DEFAULT_ALARM_ALERT_URI),
				shadowOf(player).getDataSource());
	}

	@Test
	public void volumeCrescendoRisesFromZero() throws Exception {
		String id = insert(HH_MM.format(minutesFromNow(1).getTime()), "");
		ContentValues crescendo = new ContentValues();
		crescendo.put(AlarmColumns.VOLUME_SRECENDO.getName(), 1);
		app.getContentResolver().update(AlarmObject.CONTENT_URI, crescendo, "_id=" + id, null);
		// the edit screen last opened another alarm
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(app.getString(R.string.add_alarm_vibrate), true).commit();
		schedule();
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// as on a phone, the alarm stream is never quite silent
		shadowOf(audio).setStreamMinVolume(1);
		ring(id);
		// With a minimum of 1 the crescendo starts at 1 or 2; three seconds later it must be
		// exactly one step higher.
		int first = audio.getStreamVolume(AudioManager.STREAM_ALARM);
		assertTrue(first <= 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(first + 1, audio.getStreamVolume(AudioManager.STREAM_ALARM));
		// Vibration follows the row's 0, not the true left in shared preferences.
		assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
	}

	@Test
	public void snoozeButtonRingsAgainAfterTheSnoozeDuration() throws Exception {
		String id = insert(HH_MM.format(minutesFromNow(1).getTime()), "");
		schedule();
		WakeUpActivity ringing = ring(id);
		ringing.findViewById(R.id.snooze_wake_up).performClick();
		UiWait.settle();

		assertTrue(ringing.isFinishing());
		assertFalse(player(ringing).isPlaying());
		assertSnoozedOnce(id);
	}

	@Test
	public void shakingThePhoneSnoozes() throws Exception {
		String id = insert(HH_MM.format(minutesFromNow(1).getTime()), "");
		schedule();
		WakeUpActivity ringing = ring(id);
		shake(0, 200, 400);
		UiWait.settle();

		assertTrue(ringing.isFinishing());
		assertSnoozedOnce(id);
	}

	@Test
	public void dismissTurnsAOneTimeAlarmOffAndClearsItsSnooze() throws Exception {
		String id = insert(HH_MM.format(minutesFromNow(1).getTime()), "");
		schedule();
		// The snooze holds a new alarm under the same id, so the second ring(id) fires that one.
		ring(id).findViewById(R.id.snooze_wake_up).performClick();
		UiWait.settle();
		ring(id).findViewById(R.id.dismiss_wake_up).performClick();
		UiWait.settle();

		assertEquals("0", AlarmEditingTest.value(app, id, AlarmColumns.IS_SNOOZED));
		// Dismissing after a snooze clears IS_SNOOZED and turns an alarm with no days off, leaving
		// nothing held.
		assertEquals("0", AlarmEditingTest.value(app, id, AlarmColumns.IS_ACTIVE));
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void dismissKeepsARepeatingAlarmOnForItsNextDay() throws Exception {
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		String id = insert("00:00", DAY.format(tomorrow.getTime()) + "OV=I=XseparatorX=I=VO");
		schedule();
		ring(id).findViewById(R.id.dismiss_wake_up).performClick();
		UiWait.settle();

		// A repeating alarm stays active and is held again for midnight of its chosen day.
		assertEquals("1", AlarmEditingTest.value(app, id, AlarmColumns.IS_ACTIVE));
		assertScheduled(id, midnight(tomorrow));
	}

	@Test
	public void previewPlaysTheAlarmAndDismissWorks() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ListView list = (ListView) main.findViewById(R.id.alarm_list);
		UiWait.until(() -> list.getAdapter().getCount() == 2);
		AlarmEditingTest.contextMenu(list, 0, "Preview");

		Intent preview = shadowOf(main).getNextStartedActivity();
		// Preview starts the ringing screen straight from MainActivity, so it is built from that
		// captured intent.
		WakeUpActivity ringing = Robolectric.buildActivity(WakeUpActivity.class, preview).setup().get();
		UiWait.until(() -> player(ringing) != null);
		assertTrue(player(ringing).isPlaying());
		// "Work" has no ringtone of its own
		assertEquals(DataSource.toDataSource(app, Settings.System.DEFAULT_ALARM_ALERT_URI),
				shadowOf(player(ringing)).getDataSource());
		ringing.findViewById(R.id.dismiss_wake_up).performClick();
		assertTrue(ringing.isFinishing());
		assertEquals("0", AlarmEditingTest.value(app, "1", AlarmColumns.IS_SNOOZED));
	}

	@Test
	public void morseCodeOfAKnownText() {
		// "s" gives 0,100 then 100,100 twice; "o" follows a 300 letter gap with 300 dashes parted
		// by 100; "s" again after 300; the trailing space appends 700.
		assertArrayEquals(new long[] { 0, 100, 100, 100, 100, 100, 300, 300, 100, 300, 100, 300, 300, 100, 100,
				100, 100, 100, 700 }, MorseCodeConverter.pattern("sos "));
		// The space turns the 300 letter gap into a 700 word gap before the second "e"; the text
		// ends on a letter, so nothing is appended.
		assertArrayEquals(new long[] { 0, 100, 700, 100 }, MorseCodeConverter.pattern("e e"));
	}

	@Test
	public void onlyAShakeCallsOnShake() {
		final int[] shakes = new int[1];
		ShakeEventListener listener = new ShakeEventListener();
		listener.setOnShakeListener(() -> shakes[0]++);
		sensors().registerListener(listener, accelerometer, SensorManager.SENSOR_DELAY_UI);

		// a phone lying still feels gravity only
		for (int i = 0; i < 10; i++) {
			// z equal to gravity leaves a force of 0 once gravity is subtracted, far under the
			// threshold of 10.
			send(0, 0, SensorManager.GRAVITY_EARTH, i * 100);
		}
		// jolts too far apart are no shake
		shake(0, 1200, 2400);
		// Each jolt comes over 1000 ms after the first of its run, so each restarts the count at
		// 1.
		assertEquals(0, shakes[0]);
		// 5000 is over 1000 after 2400, so the count restarts; 5200 and 5400 make three within 400
		// ms and call onShake once.
		shake(5000, 5200, 5400);
		assertEquals(1, shakes[0]);
	}

	private void shake(long... milliseconds) {
		for (long time : milliseconds) {
			// sqrt(625 + 96.2) is about 26.9, minus 9.81 about 17.0, above 10, so each time sent
			// is one jolt.
			send(25, 0, SensorManager.GRAVITY_EARTH, time);
		}
	}

	private void send(float x, float y, float z, long milliseconds) {
		shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] { x, y, z }).setTimestamp(milliseconds * 1000000).build());
	}

	/** Fires the alarm that AlarmManager holds (which drops it) and runs what the app starts in turn */
	private WakeUpActivity ring(String id) throws Exception {
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		assertEquals(id, shadowOf(alarm.operation).getSavedIntent().getDataString());
		alarm.operation.send();
		UiWait.settle();
		Intent service = shadowOf(app).getNextStartedService();
		// Robolectric only records the service start, so AlarmButlerService is created and run
		// here from that intent.
		Robolectric.buildIntentService(AlarmButlerService.class, service).create().startCommand(0, 1);
		final Intent[] wakeUp = new Intent[1];
		UiWait.until(() -> (wakeUp[0] = shadowOf(app).getNextStartedActivity()) != null);
		screen = Robolectric.buildActivity(WakeUpActivity.class, wakeUp[0]).setup();
		WakeUpActivity ringing = screen.get();
		UiWait.until(() -> player(ringing) != null);
		return ringing;
	}

	private void assertSnoozedOnce(String id) {
		assertEquals("1", AlarmEditingTest.value(app, id, AlarmColumns.IS_SNOOZED));
		// Now plus the row's 10 minute snooze; 5000 ms of slack covers the time the test itself
		// took.
		long expected = System.currentTimeMillis() + 10 * 60 * 1000;
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(id, shadowOf(alarm.operation).getSavedIntent().getDataString());
		assertTrue(Math.abs(alarm.triggerAtTime - expected) < 5000);
	}

	private void assertScheduled(String id, Calendar expected) {
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(id, shadowOf(alarm.operation).getSavedIntent().getDataString());
		// Compared in whole minutes since epoch, so the seconds and milliseconds that midnight
		// keeps from now do not matter.
		assertEquals(expected.getTimeInMillis() / 60000, alarm.triggerAtTime / 60000);
	}

	/** An active alarm as the edit screen saves it */
	private String insert(String time, String repeat) {
		// Sound type 1, no vibration or crescendo, full volume, a 10 minute snooze, active and not
		// snoozed.
		ContentValues cv = new ContentValues();
		cv.put(AlarmColumns.TIME.getName(), time);
		cv.put(AlarmColumns.REPEAT.getName(), repeat);
		cv.put(AlarmColumns.LABEL.getName(), "");
		cv.put(AlarmColumns.SOUND_TYPE.getName(), 1);
		cv.put(AlarmColumns.VIBRATE.getName(), 0);
		cv.put(AlarmColumns.VOLUME_SRECENDO.getName(), 0);
		cv.put(AlarmColumns.ALARM_VOLUME.getName(), 100);
		cv.put(AlarmColumns.SNOOZE_DURATION.getName(), 10);
		cv.put(AlarmColumns.IS_ACTIVE.getName(), 1);
		cv.put(AlarmColumns.IS_SNOOZED.getName(), 0);
		cv.put(AlarmColumns.EXTRA_TIME.getName(), 0);
		return app.getContentResolver().insert(AlarmObject.CONTENT_URI, cv).getLastPathSegment();
	}

	private void schedule() throws Exception {
		// ACTION_DATE_CHANGED makes the app work out and hold the next alarm again.
		app.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
		UiWait.settle();
	}

	private static Calendar minutesFromNow(int minutes) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.MINUTE, minutes);
		return calendar;
	}

	private static Calendar midnight(Calendar day) {
		Calendar calendar = (Calendar) day.clone();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		return calendar;
	}

	private static MediaPlayer player(WakeUpActivity activity) {
		// Read by reflection; null until the screen has created its player.
		return ReflectionHelpers.getField(activity, "mediaPlayer");
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private SensorManager sensors() {
		return (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
	}
}
