/*
 * A list preference whose summary shows the label of the chosen entry. The stored value is parsed
 * as an integer and used as an index into the entries, with a null value falling back to index 0.
 * The label is set again when the dialog closes and is also returned by getSummary.
 */
package com.brinono.alarm.settings;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class ListPreferenceSoundType extends ListPreference {
	

    public ListPreferenceSoundType(Context context) {
        super(context);
    }
    
    public ListPreferenceSoundType(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    protected void onDialogClosed(boolean positiveResult) {
    		super.onDialogClosed(positiveResult);
        setSummary(restoreSummary());
        
    }
    
    private String restoreSummary() {
    		CharSequence[] entries = getEntries();
    		
    		int v;
    		
    		if (getValue() != null) {
    			// The stored value must be a decimal index inside the entries array, e.g. "2"
    			// shows entries[2].
    			v = Integer.valueOf(getValue());    			
    		} else {
    			v = 0;
    		}
        return entries[v].toString();
    }
    
    
    public CharSequence getSummary() {
    		return restoreSummary();  	
    }
}
