/*
 * Launches the main activity through the package's launch intent, as a launcher would, and waits
 * for the alarm list to load. It then moves the pager to each of the three pages and prints that
 * page's fragment view as an indented outline. print walks the view tree recursively, expanding
 * list views through their adapters and printing each text view with its kind.
 */
package com.brinono.alarm;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the phone's launcher would and prints what each of its three pages shows.
 * Run with: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.brinono.alarm");
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		final ListView alarms = (ListView) activity.findViewById(R.id.alarm_list);
		// The rows arrive from a background load, so the pages are printed only once at least one
		// row has reached the adapter.
		UiWait.until(() -> alarms.getAdapter().getCount() > 0);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		String[] pages = { "Alarms", "Stopwatch", "Countdown" };
		for (int page = 0; page < pages.length; page++) {
			pager.setCurrentItem(page);
			UiWait.settle();
			System.out.println("== Page " + page + ": " + pages[page]);
			print(activity.getSupportFragmentManager().getFragments().get(page).getView(), "  ");
		}
	}

	private static void print(View view, String indent) {
		// A hidden view is skipped together with its whole subtree, whether it is gone or
		// invisible.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// This is tested before ViewGroup because a ListView is itself one. Its child views are
		// only the rows laid out, while the adapter yields every row.
		if (view instanceof ListView) {
			ListAdapter adapter = ((ListView) view).getAdapter();
			System.out.println(indent + "list, " + adapter.getCount() + " rows:");
			for (int i = 0; i < adapter.getCount(); i++) {
				System.out.println(indent + "  row " + i + ":");
				print(adapter.getView(i, null, (ListView) view), indent + "    ");
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		} else if (view instanceof TextView) {
			TextView text = (TextView) view;
			// Switch is tested before Button because a Switch is itself a Button, and both are
			// TextViews, so this branch covers all three kinds.
			String kind = view instanceof android.widget.Switch ? "switch "
					+ (((android.widget.Switch) view).isChecked() ? "on" : "off")
					: view instanceof Button ? "button" + (view.isEnabled() ? "" : " (disabled)") : "text";
			System.out.println(indent + kind + ": " + text.getText());
		}
	}
}
