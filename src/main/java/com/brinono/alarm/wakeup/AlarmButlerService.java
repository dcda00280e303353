/*
 * Reads the alarm's id and repeat extras from the incoming intent and forwards both, as strings,
 * to WakeUpActivity, which it starts from this service.
 */
package com.brinono.alarm.wakeup;

import android.content.Intent;

import com.brinono.alarm.WakeUpActivity;
import com.brinono.alarm.db.AlarmColumns;

/**
 * 
 * This is the IntentService that moves the control to WakeUpActivity.
 * 
 */
public class AlarmButlerService extends WakefulIntentService {

	public AlarmButlerService() {
		super("AlarmButlerService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		super.onHandleIntent(intent);
		String repeating = intent.getStringExtra(AlarmColumns.REPEAT.getName());
		String _id = intent.getStringExtra(AlarmColumns._ID.getName());

		Intent intentWake = new Intent(AlarmButlerService.this,
				WakeUpActivity.class);
		intentWake.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intentWake.putExtra(AlarmColumns._ID.getName(), _id);
		intentWake.putExtra(AlarmColumns.REPEAT.getName(), repeating);
		// addFlags keeps the earlier NO_HISTORY flag, which a second setFlags would wipe; NEW_TASK
		// is required because a service context has no task of its own.
		intentWake.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intentWake);
	}

}
