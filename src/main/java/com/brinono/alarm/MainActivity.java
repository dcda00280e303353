/*
 * Shows three pages in a ViewPager (alarms, stop watch and count down) and picks the page from the
 * intent's TAB extra, both when the activity is created and when a new intent reaches it. It also
 * creates a light sans-serif typeface on first request and hands the same instance to every later
 * caller of getTypeFace.
 */
package com.brinono.alarm;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.brinono.alarm.contdown.CountdownFragment;
import com.brinono.alarm.stopwatch.StopWatchFragment;

public class MainActivity extends FragmentActivity {

	/** The page to show: 0 alarms, 1 stop watch, 2 count down */
	public static final String TAB = "tab";

	private ViewPager mPager;

	private Typeface mTypeface;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mPager = (ViewPager) findViewById(R.id.pager);
		// With three pages, a limit of two on either side keeps every page's fragment alive, so
		// changing tabs does not rebuild them.
		mPager.setOffscreenPageLimit(2);
		mPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				switch (position) {
				case 1:
					return new StopWatchFragment();
				case 2:
					return new CountdownFragment();
				// Position 0, and any other position, gives the alarm list.
				default:
					return new AlarmFragment();
				}
			}

			@Override
			public int getCount() {
				return 3;
			}
		});
		// An intent without TAB opens the alarms page (0).
		mPager.setCurrentItem(getIntent().getIntExtra(TAB, 0));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent so that later calls to getIntent return it instead of the one that
		// started the activity.
		setIntent(intent);
		// The current page is the default, so an intent without TAB leaves the pager where it is.
		mPager.setCurrentItem(intent.getIntExtra(TAB, mPager.getCurrentItem()));
	}

	public Typeface getTypeFace() {
		if (mTypeface == null) {
			mTypeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
		}
		return mTypeface;
	}
}
