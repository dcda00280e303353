/*
 * A dialog preference that picks a snooze length in minutes with a seek bar. The minimum, maximum
 * and default values are read once from XML attributes. When the dialog opens, it loads the
 * persisted value into the bar and the label. Moving the bar updates mCurrentValue and the label.
 * Only a positive close writes that value back, and the summary is always read from storage.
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

public class SnoozeDurationBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener{

	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
	private static final String PREFERENCE_NS = "http://schemas.android.com/apk/res/com.mnm.seekbarpreference";
	private static final String ATTR_DEFAULT_VALUE = "defaultValue";
	private static final String ATTR_MIN_VALUE = "minValue";
	private static final String ATTR_MAX_VALUE = "maxValue";

	
	private static final int DEFAULT_CURRENT_VALUE = 5;
	private static final int DEFAULT_MIN_VALUE = 1;
	private static final int DEFAULT_MAX_VALUE = 60;

	private final int mDefaultValue, mMaxValue, mMinValue;

	private int mCurrentValue;

	private SeekBar mSeekBar;
	private TextView mValueText;
	
	private Context context;

	public SnoozeDurationBarPreference(Context context, AttributeSet attrs) { 		
		super(context,attrs); 
		this.context = context;

		// The minimum and maximum come from the custom namespace, while the default comes from the
		// standard android:defaultValue attribute, each with its own fallback constant.
		mMinValue = attrs.getAttributeIntValue(PREFERENCE_NS, ATTR_MIN_VALUE, DEFAULT_MIN_VALUE);
		mMaxValue = attrs.getAttributeIntValue(PREFERENCE_NS, ATTR_MAX_VALUE, DEFAULT_MAX_VALUE);
		mDefaultValue = attrs.getAttributeIntValue(ANDROID_NS, ATTR_DEFAULT_VALUE, DEFAULT_CURRENT_VALUE);

	}

	@Override 
	protected View onCreateDialogView() {
		mCurrentValue = getPersistedInt(mDefaultValue);
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.snooze_duration, null);

		mSeekBar = (SeekBar)view.findViewById(R.id.seek_bar);
		// A SeekBar always starts at 0, so the range is shifted by the minimum: with min 1 and max
		// 60 the bar runs 0..59, and a stored 5 becomes progress 4.
		mSeekBar.setMax(mMaxValue - mMinValue);
		mSeekBar.setProgress(mCurrentValue - mMinValue);
		mSeekBar.setOnSeekBarChangeListener(this);
		mValueText = (TextView)view.findViewById(R.id.current_value);
		mValueText.setText(Integer.toString(mCurrentValue) + " " + context.getString(R.string.minutes));

		return view;
	}

	@Override 
	protected void onDialogClosed(boolean positiveResult) { 
		// Cancelling leaves the stored value alone, though mCurrentValue keeps whatever the bar
		// last showed until the dialog reopens and reloads it.
		super.onDialogClosed(positiveResult); 
		// When the user selects "OK", persist the new value 
		if(positiveResult) {
			if(shouldPersist())
				persistInt(mCurrentValue);
			notifyChanged();
		}
	}
	
	@Override
	public CharSequence getSummary() {
		// This reads the persisted value rather than mCurrentValue, so an unsaved bar position
		// never shows in the summary.
		final int value = getPersistedInt(mDefaultValue);
		return String.valueOf(value) + " " + context.getString(R.string.minutes);
	}

	public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
		// This reverses the offset from onCreateDialogView, e.g. progress 4 with min 1 gives 5
		// minutes.
		mCurrentValue = mMinValue + value;
		mValueText.setText(Integer.toString(mCurrentValue).concat(" ").concat(context.getString(R.string.minutes)));
	}

	public void onStartTrackingTouch(SeekBar seek) {}
	public void onStopTrackingTouch(SeekBar seek) {}
}
