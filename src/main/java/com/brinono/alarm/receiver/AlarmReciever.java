/*
 * Receives a fired alarm broadcast and hands it to AlarmButlerService, passing the alarm's id and
 * repeat value as extras.
 */
package com.brinono.alarm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brinono.alarm.db.AlarmColumns;
import com.brinono.alarm.wakeup.AlarmButlerService;
import com.brinono.alarm.wakeup.WakefulIntentService;

public class AlarmReciever extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Taken first so the CPU can stay awake across the hand-off to the service, which runs
		// after onReceive returns.
		WakefulIntentService.acquireStaticLock(context);

		// The whole data URI string is forwarded as the id; the broadcast must carry data, since
		// getData() is dereferenced directly.
		String id = intent.getData().toString();

		// Null when the broadcast has no repeat extra; it is forwarded unchanged either way.
		String repeating = intent
				.getStringExtra(AlarmColumns.REPEAT.getName());

		Intent intentWakeUp = new Intent(context,
				AlarmButlerService.class);

		intentWakeUp.putExtra(AlarmColumns._ID.getName(), id);
		intentWakeUp.putExtra(AlarmColumns.REPEAT.getName(), repeating);
		context.startService(intentWakeUp);
	}

}
