/*
 * Lets several repeat days be checked in a dialog. The dialog starts with the entries checked
 * whose values appear in the persisted string. Each toggle is recorded in mChecked, and on OK the
 * checked values are joined, each followed by SEPARATOR, and persisted. The summary comes from
 * Utils.convertDays.
 */
package com.brinono.alarm.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.brinono.alarm.util.Utils;

import java.util.Arrays;
import java.util.List;

/**
 * Repeat days: several entries can be checked; their values are persisted joined by SEPARATOR.
 */
public class ListPreferenceDays extends ListPreference {

	public static final String SEPARATOR = "OV=I=XseparatorX=I=VO";

	private boolean[] mChecked;

	public ListPreferenceDays(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		CharSequence[] values = getEntryValues();
		// split drops the trailing empty piece, so "MON" + SEPARATOR + "WED" + SEPARATOR gives
		// [MON, WED]. A null value checks nothing.
		List<String> chosen = Arrays.asList(getValue() != null ? getValue().split(SEPARATOR) : new String[0]);
		mChecked = new boolean[values.length];
		for (int i = 0; i < values.length; i++) {
			mChecked[i] = chosen.contains(values[i].toString());
		}
		// mChecked is both the dialog's initial state and the array the listener updates, so its
		// indexes match getEntryValues.
		builder.setMultiChoiceItems(getEntries(), mChecked, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				mChecked[which] = isChecked;
			}
		});
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// Cancelling keeps the old value and discards the toggles.
		if (positiveResult) {
			CharSequence[] values = getEntryValues();
			StringBuilder days = new StringBuilder();
			for (int i = 0; i < values.length; i++) {
				if (mChecked[i]) {
					// Checking entries 0 and 2 gives v0 + SEPARATOR + v2 + SEPARATOR. Checking
					// none gives an empty string.
					days.append(values[i]).append(SEPARATOR);
				}
			}
			// A change listener can veto the new value, in which case nothing is stored.
			if (callChangeListener(days.toString())) {
				setValue(days.toString());
			}
		}
	}

	@Override
	public CharSequence getSummary() {
		return Utils.convertDays(getContext(), getValue());
	}
}
