/*
 * Edits a volume from 0 to 100 with a slider and shows it in percent. Opening the dialog loads the
 * persisted value, defaulting to 100. Each slider move updates mCurrentValue and the label. OK
 * persists mCurrentValue, and the summary always reads the persisted value rather than the slider.
 */
package com.brinono.alarm.settings;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brinono.alarm.R;

/**
 * The alarm's volume in percent, 0 to 100, set with a slider.
 */
public class VolumeBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

	private static final int MAX_VALUE = 100;

	private int mCurrentValue;

	private TextView mValueText;

	public VolumeBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateDialogView() {
		// Reloading on every opening means a value left on the slider by a cancelled dialog is not
		// shown again.
		mCurrentValue = getPersistedInt(MAX_VALUE);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_slider, null);

		SeekBar seekBar = (SeekBar) view.findViewById(R.id.seek_bar);
		seekBar.setMax(MAX_VALUE);
		seekBar.setProgress(mCurrentValue);
		// The listener is attached after the initial setProgress. onProgressChanged writes to
		// mValueText, which is assigned on the next line.
		seekBar.setOnSeekBarChangeListener(this);
		mValueText = (TextView) view.findViewById(R.id.current_value);
		mValueText.setText(mCurrentValue + "%");

		return view;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		// When the user selects "OK", persist the new value
		if (positiveResult) {
			// When shouldPersist is false nothing is stored. notifyChanged still runs, but the
			// summary keeps showing the old persisted value.
			if (shouldPersist())
				persistInt(mCurrentValue);
			notifyChanged();
		}
	}

	@Override
	public CharSequence getSummary() {
		return getPersistedInt(MAX_VALUE) + "%";
	}

	/**
	 * Called for every slider move, whether by touch or from code. It only records the value;
	 * storing waits for OK.
	 */
	public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
		mCurrentValue = value;
		mValueText.setText(value + "%");
	}

	public void onStartTrackingTouch(SeekBar seek) {}
	public void onStopTrackingTouch(SeekBar seek) {}
}
