/*
 * Stand-in for android-wheel's NumericWheelAdapter, which no package registry serves:
 * only what CountdownFragment and WheelView call.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;

import java.util.Locale;

/**
 * The numbers from minValue to maxValue, each shown in a format.
 */
public class NumericWheelAdapter {

	private final int minValue;
	private final int maxValue;
	private final String format;

	public NumericWheelAdapter(Context context, int minValue, int maxValue) {
		this(context, minValue, maxValue, null);
	}

	public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}

	public int getItemsCount() {
		return maxValue - minValue + 1;
	}

	public String getItemText(int index) {
		int value = minValue + index;
		return format != null ? String.format(Locale.getDefault(), format, value) : Integer.toString(value);
	}
}
