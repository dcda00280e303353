package com.brinono.alarm.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * The on/off switch of an alarm row.
 */
public class MySwitch extends Switch {

	public MySwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
