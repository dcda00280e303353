/*
 * Edits one alarm through a preference screen that stores its values in the default
 * SharedPreferences, then writes them to the alarm content provider. onCreate either copies an
 * existing row (its id passed in the NEED_UPDATE extra) into those preferences or clears the keys
 * for a new alarm, and only then inflates the preference XML so the screen shows those values.
 * Changing the sound type refreshes which preferences are enabled and the sound summary, and the
 * select-sound entry opens a ringtone picker or an audio chooser whose result is stored back in
 * preferences. Save reads the preferences into ContentValues and inserts or updates
 * asynchronously; each completion callback notifies observers and reschedules alarms through
 * ScheduleManager.
 */
package com.brinono.alarm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;

import com.brinono.alarm.db.AlarmColumns;
import com.brinono.alarm.db.AlarmQuery;
import com.brinono.alarm.model.AlarmObject;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Serves as its own listener for the three buttons, for preference changes while resumed, and for
 * clicks on the select-sound preference.
 */
public class AddAlarmActivity extends PreferenceActivity implements View.OnClickListener,
		SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {
	private Button btnCancel;
	private Button btnSave;
	private Button btnDelete;

	/**
	 * Key of the sound-type ListPreference, resolved once in onCreate; used both to match changed
	 * keys and to look up that preference.
	 */
	private String labelSoundType;

	/**
	 * Row id of the alarm being edited; -1 marks a new alarm, which makes save insert instead of
	 * update.
	 */
	public long id = -1;

	private Preference adjustPreference;
	private Preference vibrate;
	private Preference volumeIncrease;
	private Preference selectSound;

	/**
	 * Intent extra key carrying the long row id of the alarm to edit.
	 */
	public static final String NEED_UPDATE = "needUpdate";

	/**
	 * Request codes for startActivityForResult, matched in onActivityResult to decide which
	 * preference key receives the picked URI.
	 */
	public static final int TOKEN_RINGTONE = 0;
	public static final int TOKEN_MUSIC = 1;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_alarm);
		// Must be set before udpateUiPrefs runs at the end of onCreate, since that method looks up
		// the preference by this key.
		labelSoundType = getString(R.string.add_alarm_sound_type);

		btnCancel = (Button) findViewById(R.id.add_alarm_btn_cancel);
		btnCancel.setOnClickListener(this);
		btnSave = (Button) findViewById(R.id.add_alarm_btn_save);
		btnSave.setOnClickListener(this);
		btnDelete = (Button) findViewById(R.id.add_alarm_btn_delete);
		btnDelete.setOnClickListener(this);

		// When an alarm id is passed, load that alarm into the preferences
		// (id stays -1 when a new alarm is created)
		if (getIntent() != null && getIntent().getExtras() != null
				&& getIntent().getExtras().containsKey(NEED_UPDATE)) {
			id = getIntent().getExtras().getLong(NEED_UPDATE);

			Cursor c = getContentResolver().query(AlarmObject.CONTENT_URI, AlarmQuery.PROJECTION,
					AlarmColumns._ID.getName() + "=?",
					new String[] { String.valueOf(id) }, null);

			// When no row matches the id, the cursor is closed and the preferences keep whatever
			// values they already held.
			if (c.moveToFirst()) {
				String time = c.getString(c.getColumnIndex(AlarmColumns.TIME.getName()));
				// TIME is stored as "HH:mm", so "07:30" gives hour 7 and minute 30.
				String[] timeArray = time.split(":");
				int hour = Integer.valueOf(timeArray[0]);
				int min = Integer.valueOf(timeArray[1]);

				String days = c.getString(c.getColumnIndex(AlarmColumns.REPEAT.getName()));
				String label = c.getString(c.getColumnIndex(AlarmColumns.LABEL.getName()));
				String soundtype = c.getString(c.getColumnIndex(AlarmColumns.SOUND_TYPE.getName()));

				boolean vibrateTmp = false;

				// Boolean flags are stored as integers, where only 1 counts as true.
				if (c.getInt(c.getColumnIndex(AlarmColumns.VIBRATE.getName())) == 1) {
					vibrateTmp = true;
				}

				boolean volumeIncresTmp = false;
				if (c.getInt(c.getColumnIndex(AlarmColumns.VOLUME_SRECENDO.getName())) == 1) {
					volumeIncresTmp = true;
				}

				int volume = c.getInt(c.getColumnIndex(AlarmColumns.ALARM_VOLUME.getName()));
				int snoozeDuration = c.getInt(c.getColumnIndex(AlarmColumns.SNOOZE_DURATION.getName()));

				String ringtone = c.getString(c.getColumnIndex(AlarmColumns.RINGTONE_URI.getName()));
				String music = c.getString(c.getColumnIndex(AlarmColumns.MUSIC_URI.getName()));

				// All columns are read before closing, so the cursor is not used after this point.
				c.close();
				// Show delete button
				btnDelete.setVisibility(View.VISIBLE);

				// Only hour and minute are set on today's date; save later reads back just those
				// two fields, so the date and seconds do not matter.
				GregorianCalendar cal = new GregorianCalendar();
				cal.set(Calendar.HOUR_OF_DAY, hour);
				cal.set(Calendar.MINUTE, min);

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor e = prefs.edit();
				// Preference keys come from string resources that must match the keys in the
				// preference XML, or the screen will not show these values.
				e.putLong(getString(R.string.add_alarm_time_prefes), cal.getTimeInMillis());
				e.putString(getString(R.string.add_alarm_days), days);
				e.putString(getString(R.string.add_alarm_description_prefes), label);
				e.putString(getString(R.string.add_alarm_sound_type), soundtype);
				e.putBoolean(getString(R.string.add_alarm_vibrate), vibrateTmp);
				e.putBoolean(getString(R.string.add_alarm_volume_increases), volumeIncresTmp);
				e.putInt(getString(R.string.add_alarm_volume), volume);
				e.putInt(getString(R.string.add_alarm_snooze_duration), snoozeDuration);
				e.putString(getString(R.string.add_alarm_ringtone), ringtone);
				e.putString(getString(R.string.add_alarm_music), music);
				// commit is synchronous, so the values are stored before
				// addPreferencesFromResource reads them.
				e.commit();

			} else {
				c.close();
			}
		} else {
			// Hide delete button
			btnDelete.setVisibility(View.GONE);

			// Clear contents from sharedpreferences
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor e = prefs.edit();
			// Removing the keys lets the XML defaults show on screen and makes save fall back to
			// its own defaults for anything left unset.
			e.remove(getString(R.string.add_alarm_time_prefes));
			e.remove(getString(R.string.add_alarm_days));
			e.remove(getString(R.string.add_alarm_description_prefes));
			e.remove(getString(R.string.add_alarm_sound_type));
			e.remove(getString(R.string.add_alarm_select_sounds));
			e.remove(getString(R.string.add_alarm_vibrate));
			e.remove(getString(R.string.add_alarm_volume_increases));
			e.remove(getString(R.string.add_alarm_volume));
			e.remove(getString(R.string.add_alarm_snooze_duration));
			e.remove(getString(R.string.add_alarm_ringtone));
			e.remove(getString(R.string.add_alarm_music));
			e.commit();
		}

		// Inflated only after the preferences are filled or cleared, so each preference starts
		// from the edited alarm or from its defaults.
		addPreferencesFromResource(R.xml.add_alarm_settings);

		adjustPreference = findPreference(getString(R.string.add_alarm_volume));
		vibrate = findPreference(getString(R.string.add_alarm_vibrate));
		volumeIncrease = findPreference(getString(R.string.add_alarm_volume_increases));
		selectSound = findPreference(getString(R.string.add_alarm_select_sounds));
		// Only select-sound needs custom click handling; the other preferences store their values
		// through the framework.
		selectSound.setOnPreferenceClickListener(this);

		// Sets the initial enabled state and summary to match the stored sound type.
		udpateUiPrefs();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered in onResume and removed in onPause, so sound-type changes refresh the screen
		// only while it is in the foreground.
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceManager().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onClick(View v) {
		// A new handler is built per click; each completion callback notifies observers of the
		// alarm URI and reschedules alarms. The callbacks ignore the token values passed to
		// startDelete, startInsert and startUpdate.
		AsyncQueryHandler queryHandler = new AsyncQueryHandler(getContentResolver()) {

			@Override
			protected void onUpdateComplete(int token, Object cookie, int result) {
				super.onUpdateComplete(token, cookie, result);
				getContentResolver().notifyChange(AlarmObject.CONTENT_URI, null);
				ScheduleManager.getInstance().scheduleAlarm(AddAlarmActivity.this);
			}

			@Override
			protected void onDeleteComplete(int token, Object cookie, int result) {
				super.onDeleteComplete(token, cookie, result);
				getContentResolver().notifyChange(AlarmObject.CONTENT_URI, null);
				ScheduleManager.getInstance().scheduleAlarm(AddAlarmActivity.this);
			}

			@Override
			protected void onInsertComplete(int token, Object cookie, Uri uri) {
				super.onInsertComplete(token, cookie, uri);
				getContentResolver().notifyChange(AlarmObject.CONTENT_URI, null);
				ScheduleManager.getInstance().scheduleAlarm(AddAlarmActivity.this);
			}

		};
		Calendar cal;
		String days;
		String description;
		String type;
		String ringtone;
		String music;
		boolean vibrate;
		boolean volumeIncrease;
		int volume;
		int snoozeDuration;
		String time;
		GregorianCalendar c;

		switch (v.getId()) {
		case R.id.add_alarm_btn_delete:
			// Stop alarm
			ScheduleManager.getInstance().stopAlarm(AddAlarmActivity.this, String.valueOf(id));

			queryHandler.startDelete(-2, null, AlarmObject.CONTENT_URI,
					AlarmColumns._ID.getName() + "=?",
					new String[] { String.valueOf(id) });
			// Observers are notified at once, before the asynchronous delete has finished;
			// onDeleteComplete notifies again once the row is gone.
			getContentResolver().notifyChange(AlarmObject.CONTENT_URI, null);
			// finish does not wait for the delete; the completion callback still runs afterwards
			// and reschedules.
			finish();
			break;
		case R.id.add_alarm_btn_cancel:
			finish();
			break;
		case R.id.add_alarm_btn_save:
			// Get values

			cal = Calendar.getInstance(Locale.getDefault());
			// Fallback of 08:00 today, used only when no time preference exists.
			cal.set(Calendar.HOUR_OF_DAY, 8);
			cal.set(Calendar.MINUTE, 0);

			SharedPreferences prefes = PreferenceManager.getDefaultSharedPreferences(this);
			long calms = prefes.getLong(getString(R.string.add_alarm_time_prefes),
					cal.getTimeInMillis());
			c = new GregorianCalendar();
			c.setTimeInMillis(calms);
			// Defaults for unset keys: empty repeat and label, sound type "1", vibration and
			// volume increase off, volume 100, snooze 10, and the default alarm sound URI for both
			// ringtone and music.
			days = prefes.getString(getString(R.string.add_alarm_days), "");
			description = prefes.getString(getString(R.string.add_alarm_description_prefes), "");
			type = prefes.getString(getString(R.string.add_alarm_sound_type), "1");
			vibrate = prefes.getBoolean(getString(R.string.add_alarm_vibrate), false);
			volumeIncrease = prefes.getBoolean(getString(R.string.add_alarm_volume_increases), false);
			volume = prefes.getInt(getString(R.string.add_alarm_volume), 100);
			snoozeDuration = prefes.getInt(getString(R.string.add_alarm_snooze_duration), 10);
			ringtone = prefes.getString(getString(R.string.add_alarm_ringtone), RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_ALARM).toString());
			music = prefes.getString(getString(R.string.add_alarm_music), RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_ALARM).toString());

			// Correct time format
			time = String.format(Locale.getDefault(), "%02d:%02d",
					c.get(GregorianCalendar.HOUR_OF_DAY), c.get(GregorianCalendar.MINUTE));

			ContentValues cv = new ContentValues();
			cv.put(AlarmColumns.TIME.getName(), time);
			cv.put(AlarmColumns.REPEAT.getName(), days);
			cv.put(AlarmColumns.LABEL.getName(), description);
			cv.put(AlarmColumns.SOUND_TYPE.getName(), type);
			cv.put(AlarmColumns.VIBRATE.getName(), vibrate ? 1 : 0);
			cv.put(AlarmColumns.VOLUME_SRECENDO.getName(), volumeIncrease ? 1 : 0);
			cv.put(AlarmColumns.ALARM_VOLUME.getName(), volume);
			cv.put(AlarmColumns.SNOOZE_DURATION.getName(), snoozeDuration);
			// Every save marks the alarm active and resets its snooze flag and extra time to 0.
			cv.put(AlarmColumns.IS_ACTIVE.getName(), 1);
			cv.put(AlarmColumns.RINGTONE_URI.getName(), ringtone);
			cv.put(AlarmColumns.MUSIC_URI.getName(), music);
			cv.put(AlarmColumns.IS_SNOOZED.getName(), 0);
			cv.put(AlarmColumns.EXTRA_TIME.getName(), 0);

			// id -1 inserts a new row; any other id updates the row with that _ID.
			if (id == -1) {
				// add
				queryHandler.startInsert(0, null, AlarmObject.CONTENT_URI, cv);
			} else {
				queryHandler.startUpdate(3, null, AlarmObject.CONTENT_URI, cv,
						AlarmColumns._ID.getName() + "=?",
						new String[] { String.valueOf(id) });
			}

			finish();
			break;
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only a change to the sound type refreshes the screen; changes to other keys are ignored
		// here.
		if (labelSoundType.equals(key)) {
			udpateUiPrefs();
		}

	}

	/**
	 * Parses the sound-type value as an integer, treating null as 0: 0 disables the sound,
	 * vibration, volume-increase and volume preferences, 1 shows the ringtone title, 2 shows the
	 * music title, and any other value leaves the screen as it is.
	 */
	private void udpateUiPrefs() {
		String summaryPrefSelectSounds = null;
		SharedPreferences sharedpref = PreferenceManager.getDefaultSharedPreferences(this);
		int v = 0;
		if (((ListPreference) findPreference(labelSoundType)).getValue() != null) {
			v = Integer.valueOf(((ListPreference) findPreference(labelSoundType)).getValue());
		}

		switch (v) {
		case 0:
			selectSound.setEnabled(false);
			vibrate.setEnabled(false);
			volumeIncrease.setEnabled(false);
			adjustPreference.setEnabled(false);
			break;
		case 1:
			String ringtone = sharedpref.getString(getString(R.string.add_alarm_ringtone),
					RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString());

			// getRingtone can return null, in which case the summary is set to null.
			Ringtone r = RingtoneManager.getRingtone(this, Uri.parse(ringtone));
			if (r != null)
				summaryPrefSelectSounds = r.getTitle(this);

			selectSound.setTitle(R.string.select_ringtone);
			selectSound.setSummary(summaryPrefSelectSounds);

			selectSound.setEnabled(true);
			vibrate.setEnabled(true);
			volumeIncrease.setEnabled(true);
			adjustPreference.setEnabled(true);
			break;
		case 2:
			String music = sharedpref.getString(getString(R.string.add_alarm_music),
					RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString());
			try {
				// A failed title lookup leaves an empty summary instead of stopping the refresh.
				summaryPrefSelectSounds = getNameFromURI(Uri.parse(music));
			} catch (Exception ex) {
				ex.printStackTrace();
				summaryPrefSelectSounds = "";
			}

			selectSound.setSummary(summaryPrefSelectSounds);
			selectSound.setTitle(R.string.select_music);
			selectSound.setEnabled(true);
			vibrate.setEnabled(true);
			volumeIncrease.setEnabled(true);
			adjustPreference.setEnabled(true);
			break;

		default:
			break;
		}

	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		try {
			String key = preference.getKey();
			// Only the select-sound preference starts a picker; the sound type chooses which one,
			// and type 0 starts nothing.
			if (getString(R.string.add_alarm_select_sounds).equals(key)) {
				int v = 0;
				int requestCode = 0;
				if (((ListPreference) findPreference(labelSoundType)).getValue() != null) {
					v = Integer.valueOf(((ListPreference) findPreference(labelSoundType)).getValue());
				}
				switch (v) {
				case 0:

					break;
				case 1:
					// Ringtone picker over all sound types, with the default entry shown and the
					// silent entry hidden.
					Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
							RingtoneManager.TYPE_ALL);
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
					requestCode = TOKEN_RINGTONE;
					startActivityForResult(intent, requestCode);

					break;
				case 2:
					// Chooser for any app that can return audio content.
					Intent intentMusic = new Intent(Intent.ACTION_GET_CONTENT);
					intentMusic.setType("audio/*");
					Intent fileIntent = Intent.createChooser(intentMusic,
							getString(R.string.select_soundfile));
					requestCode = TOKEN_MUSIC;
					startActivityForResult(fileIntent, requestCode);
					break;
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Returning false leaves the click unmarked as handled.
		return false;

	}

	@SuppressLint("CommitPrefEdits")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		super.onActivityResult(requestCode, resultCode, intent);

		try {
			Uri uri = null;

			// Cancelled pickers leave the stored ringtone and music unchanged.
			if (Activity.RESULT_OK == resultCode) {
				SharedPreferences prefes = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor editor = prefes.edit();

				switch (requestCode) {
				case TOKEN_RINGTONE:
					// A null picked URI is stored as null, which the getString readers then treat
					// as unset and replace with their defaults.
					uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
					editor.putString(getString(R.string.add_alarm_ringtone),
							uri != null ? uri.toString() : null);
					break;
				case TOKEN_MUSIC:

					if (intent != null && intent.getData() != null) {
						uri = intent.getData();
					}

					editor.putString(getString(R.string.add_alarm_music),
							uri != null ? uri.toString() : null);

					break;
				}
				// This commit changes only the ringtone or music key, which
				// onSharedPreferenceChanged ignores, so the summary is refreshed by the explicit
				// call below.
				editor.commit();

				udpateUiPrefs();
			}
		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	/**
	 * Queries the content URI for its TITLE column and returns the first row's title, or null when
	 * there is no row or any exception occurs.
	 */
	public String getNameFromURI(Uri inuri) {
		String ringtoneTitle = null;

		try {

			String[] proj = { MediaStore.MediaColumns.TITLE };

			ContentResolver cr = getContentResolver();

			Cursor cursor = cr.query(inuri, proj, null, null, null);

			int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE);

			if (cursor != null && cursor.moveToFirst()) {
				ringtoneTitle = cursor.getString(column_index);
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ringtoneTitle;
	}
}
