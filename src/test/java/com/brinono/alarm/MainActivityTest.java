/*
 * Checks how the main activity starts. With no intent it opens on page 0 and loads two first-run
 * alarms. The tab extra selects the page both when the activity is created and when a new intent
 * reaches the running activity.
 */
package com.brinono.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startShowsTheFirstRunAlarms() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.alarm_list);
		// The alarms load off the main thread, so the rows are checked only after both have
		// arrived.
		UiWait.until(() -> list.getAdapter().getCount() == 2);

		assertEquals(0, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
		assertRow(list, 0, "08:00", "Work", "Mon,Tue,Wed,Thu,Fri");
		assertRow(list, 1, "10:00", "Weekend", "Sat,Sun");
	}

	@Test
	public void tabExtraPicksThePageAlsoForARunningActivity() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		ActivityController<MainActivity> controller = Robolectric
				.buildActivity(MainActivity.class, new Intent(intent).putExtra("tab", 1)).setup();
		ViewPager pager = (ViewPager) controller.get().findViewById(R.id.pager);
		assertEquals(1, pager.getCurrentItem());

		// With single-top the controller delivers the intent to the same activity, so the pager
		// found earlier is the one that must move.
		controller.newIntent(new Intent(intent).putExtra("tab", 2).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
		assertEquals(2, pager.getCurrentItem());
	}

	static void assertRow(ListView list, int position, String time, String label, String days) {
		// A null convert view makes the adapter build a fresh row. The switch must be off, so the
		// first-run alarms start disabled.
		View row = list.getAdapter().getView(position, null, list);
		assertEquals(time, ((TextView) row.findViewById(R.id.time_value)).getText().toString());
		assertEquals(label, ((TextView) row.findViewById(R.id.time_label)).getText().toString());
		assertEquals(days, ((TextView) row.findViewById(R.id.time_repeat)).getText().toString());
		assertFalse(((Switch) row.findViewById(R.id.switch2)).isChecked());
	}
}
