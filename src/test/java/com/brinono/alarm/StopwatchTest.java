/*
 * Drives the stopwatch page of the main activity, opened with tab 1. It covers start, stop, reset
 * and laps on screen, a new activity showing a running stopwatch, the service's ongoing
 * notification and the receiver's update of it. run lets time pass both by sleeping and by
 * advancing the main looper. Lap rows are awaited with UiWait because the list fills from the
 * database.
 */
package com.brinono.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brinono.alarm.stopwatch.StopwatchReceiver;
import com.brinono.alarm.stopwatch.StopwatchService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StopwatchTest {

	/**
	 * This is the display after a reset; running times are only checked against it, never for
	 * exact values.
	 */
	private static final String ZERO = "00:00:0";

	private Application app;
	private MainActivity main;

	@Before
	public void startApp() {
		app = RuntimeEnvironment.getApplication();
		main = open();
	}

	@Test
	public void startStopAndResetRunTheTimes() throws Exception {
		click(R.id.start);
		// While running, start is hidden behind stop and lap is enabled but reset is not; once
		// stopped, this is reversed.
		assertEquals(View.GONE, main.findViewById(R.id.start).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.stop).getVisibility());
		assertTrue(main.findViewById(R.id.lap).isEnabled());
		assertFalse(main.findViewById(R.id.reset).isEnabled());
		run(300);
		assertNotEquals(ZERO, text(R.id.stopwatch_time));

		click(R.id.stop);
		// After stop, the display must stay frozen through another 300 ms.
		String stopped = text(R.id.stopwatch_time);
		run(300);
		assertEquals(stopped, text(R.id.stopwatch_time));
		assertEquals(View.VISIBLE, main.findViewById(R.id.start).getVisibility());
		assertTrue(main.findViewById(R.id.reset).isEnabled());
		assertFalse(main.findViewById(R.id.lap).isEnabled());

		click(R.id.reset);
		assertEquals(ZERO, text(R.id.stopwatch_time));
		assertEquals(ZERO, text(R.id.stopwatch_time_top));
	}

	@Test
	public void lapsAreListedFromTheDatabaseUntilReset() throws Exception {
		final ListView laps = (ListView) main.findViewById(R.id.list_view);
		click(R.id.start);
		run(300);
		click(R.id.lap);
		UiWait.until(() -> laps.getAdapter().getCount() == 1);
		View row = laps.getAdapter().getView(0, null, laps);
		assertEquals("1", ((TextView) row.findViewById(R.id.position)).getText().toString());
		String total = ((TextView) row.findViewById(R.id.lap_time)).getText().toString();
		assertNotEquals(ZERO, total);
		// For the first lap, the lap time and the total are the same.
		assertEquals(total, ((TextView) row.findViewById(R.id.lap_time_top)).getText().toString());

		// the lap time starts again
		run(100);
		// After 100 more ms, the restarted lap time must be below the total. The texts are
		// compared as strings, which orders them like times while both keep the same zero-padded
		// form.
		assertTrue(text(R.id.stopwatch_time_top).compareTo(text(R.id.stopwatch_time)) < 0);
		click(R.id.lap);
		UiWait.until(() -> laps.getAdapter().getCount() == 2);
		assertEquals("2", ((TextView) laps.getAdapter().getView(1, null, laps).findViewById(R.id.position))
				.getText().toString());

		click(R.id.stop);
		click(R.id.reset);
		// Reset must also delete the laps, so the list empties.
		UiWait.until(() -> laps.getAdapter().getCount() == 0);
	}

	@Test
	public void aRunningStopwatchRunsOnInANewActivity() throws Exception {
		click(R.id.start);
		run(300);
		main = open();
		run(100);
		assertEquals(View.VISIBLE, main.findViewById(R.id.stop).getVisibility());
		assertNotEquals(ZERO, text(R.id.stopwatch_time));
	}

	@Test
	public void theServiceShowsAnOngoingNotificationWhileItRuns() throws Exception {
		click(R.id.start);
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(StopwatchService.class.getName(), start.getComponent().getClassName());
		// The shadow only records the started service. So the service is built from that intent
		// and taken through onCreate and onStartCommand with flags 0 and start id 1.
		ServiceController<StopwatchService> service = Robolectric.buildService(StopwatchService.class, start)
				.create().startCommand(0, 1);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(notifications).getNotification(1);
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals("Stopwatch", shadowOf(notification).getContentTitle());

		click(R.id.stop);
		assertEquals(start.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
		// Stopping shows up only as a recorded stop request. The service is destroyed explicitly
		// to check that it removes its notification.
		service.destroy();
		assertEquals(0, notifications.getActiveNotifications().length);
	}

	@Test
	public void theReceiverPostsTheRunningTime() throws Exception {
		click(R.id.start);
		run(300);
		// as AlarmManager's repeating update fires it
		app.sendBroadcast(new Intent(app, StopwatchReceiver.class));
		// Runs the receiver's onReceive, which is queued on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		String shown = shadowOf(shadowOf(notifications).getNotification(StopwatchReceiver.NOTIFICATION_ID))
				.getContentText().toString();
		// The posted text must be a running time under a minute.
		assertTrue(shown, shown.startsWith("00:00:") && !shown.equals(ZERO));
	}

	private MainActivity open() {
		return Robolectric.buildActivity(MainActivity.class,
				new Intent(app, MainActivity.class).putExtra("tab", 1)).setup().get();
	}

	private void click(int id) {
		main.findViewById(id).performClick();
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/** Lets the stop watch tick for a while */
	private static void run(long milliseconds) throws Exception {
		// Real time passes first, then the looper's clock moves 200 ms so the posted ticks run;
		// both clocks advance during each call.
		Thread.sleep(milliseconds);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}
}
