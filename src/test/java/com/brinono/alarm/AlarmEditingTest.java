/*
 * Drives MainActivity and AddAlarmActivity under Robolectric the way a user would, then checks the
 * stored rows through the content provider and the alarms that AlarmManager holds. Each test
 * starts from a list of two alarms, ids 1 and 2 at positions 0 and 1, so a newly added alarm gets
 * id "3". The static helpers are package-visible and AlarmRingingTest reuses value, scheduledIds
 * and contextMenu. The dialog and click helpers settle the UI after each click, so a caller can
 * read the next dialog or preference state right away.
 */
package com.brinono.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TimePicker;

import com.brinono.alarm.db.AlarmColumns;
import com.brinono.alarm.db.AlarmQuery;
import com.brinono.alarm.model.AlarmObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmEditingTest {

	private ActivityController<MainActivity> controller;
	private MainActivity main;
	private ListView list;

	/**
	 * Every test needs the two starting rows loaded, since positions 0 and 1 and ids "1" and "2"
	 * are taken for granted below.
	 */
	@Before
	public void startApp() throws Exception {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		list = (ListView) main.findViewById(R.id.alarm_list);
		UiWait.until(() -> list.getAdapter().getCount() == 2);
	}

	@Test
	public void addStoresAndSchedulesTheNewAlarm() throws Exception {
		// The add button only records an activity start, so open builds AddAlarmActivity from that
		// captured intent.
		main.findViewById(R.id.add_alarm).performClick();
		AddAlarmActivity add = open(shadowOf(main).getNextStartedActivity());

		Dialog dialog = clickPreference(add, R.string.add_alarm_time_prefes);
		TimePicker picker = find(dialog.getWindow().getDecorView(), TimePicker.class);
		picker.setCurrentHour(6);
		picker.setCurrentMinute(45);
		positive(dialog);
		// Items 0 and 2 of the day list are Monday and Wednesday, as the summary check below
		// shows.
		dialog = clickPreference(add, R.string.add_alarm_days);
		((AlertDialog) dialog).getListView().performItemClick(null, 0, 0);
		((AlertDialog) dialog).getListView().performItemClick(null, 2, 2);
		positive(dialog);
		dialog = clickPreference(add, R.string.add_alarm_description_prefes);
		((EditTextPreference) preference(add, R.string.add_alarm_description_prefes)).getEditText().setText("Gym");
		positive(dialog);
		// Vibrate opens no dialog, so the returned dialog is ignored; the click alone turns it on,
		// stored as "1".
		clickPreference(add, R.string.add_alarm_vibrate);
		dialog = clickPreference(add, R.string.add_alarm_volume);
		find(dialog.getWindow().getDecorView(), SeekBar.class).setProgress(60);
		positive(dialog);
		// Snooze progress 4 is stored as 5 minutes (progress plus one), while the volume bar's 60
		// is stored unchanged.
		dialog = clickPreference(add, R.string.add_alarm_snooze_duration);
		find(dialog.getWindow().getDecorView(), SeekBar.class).setProgress(4);
		positive(dialog);
		assertEquals("06:45", preference(add, R.string.add_alarm_time_prefes).getSummary());
		assertEquals("Mon,Wed", preference(add, R.string.add_alarm_days).getSummary());

		// Saving finishes the edit screen, and the list then reloads with the third row.
		add.findViewById(R.id.add_alarm_btn_save).performClick();
		assertTrue(add.isFinishing());
		UiWait.until(() -> list.getAdapter().getCount() == 3);

		assertEquals("06:45", value(main, "3", AlarmColumns.TIME));
		// Each chosen day is stored followed by the separator string, so two days give two copies
		// and no days give an empty string.
		assertEquals("MonOV=I=XseparatorX=I=VOWedOV=I=XseparatorX=I=VO", value(main, "3", AlarmColumns.REPEAT));
		assertEquals("Gym", value(main, "3", AlarmColumns.LABEL));
		assertEquals("1", value(main, "3", AlarmColumns.VIBRATE));
		assertEquals("60", value(main, "3", AlarmColumns.ALARM_VOLUME));
		assertEquals("5", value(main, "3", AlarmColumns.SNOOZE_DURATION));
		assertEquals("1", value(main, "3", AlarmColumns.IS_ACTIVE));
		// The new alarm is active, so AlarmManager must hold a pending intent whose data string is
		// id "3".
		UiWait.until(() -> scheduledIds(main).contains("3"));
	}

	@Test
	public void saveWithNothingFilledInStoresEightOClockWithoutDaysOrLabel() throws Exception {
		main.findViewById(R.id.add_alarm).performClick();
		AddAlarmActivity add = open(shadowOf(main).getNextStartedActivity());
		// Saving untouched fields gives the defaults checked below: 08:00, no days, an empty label
		// and a 10 minute snooze.
		add.findViewById(R.id.add_alarm_btn_save).performClick();
		UiWait.until(() -> list.getAdapter().getCount() == 3);

		assertEquals("08:00", value(main, "3", AlarmColumns.TIME));
		assertEquals("", value(main, "3", AlarmColumns.REPEAT));
		assertEquals("", value(main, "3", AlarmColumns.LABEL));
		assertEquals("10", value(main, "3", AlarmColumns.SNOOZE_DURATION));
	}

	@Test
	public void editShowsTheRowAndSaveUpdatesIt() throws Exception {
		// Position 0 holds alarm 1 ("Work", 08:00 on weekdays); the third argument is the row id
		// that ListView hands to its click listener.
		list.performItemClick(list.getChildAt(0), 0, 1);
		AddAlarmActivity edit = open(shadowOf(main).getNextStartedActivity());
		// Opening an existing alarm shows the delete button and fills each preference from its
		// row.
		assertEquals(View.VISIBLE, edit.findViewById(R.id.add_alarm_btn_delete).getVisibility());
		assertEquals("08:00", preference(edit, R.string.add_alarm_time_prefes).getSummary());
		assertEquals("Mon,Tue,Wed,Thu,Fri", preference(edit, R.string.add_alarm_days).getSummary());
		assertEquals("Work", ((EditTextPreference) preference(edit, R.string.add_alarm_description_prefes)).getText());
		assertEquals("10 minutes", preference(edit, R.string.add_alarm_snooze_duration).getSummary());

		Dialog dialog = clickPreference(edit, R.string.add_alarm_description_prefes);
		((EditTextPreference) preference(edit, R.string.add_alarm_description_prefes)).getEditText().setText("Office");
		positive(dialog);
		edit.findViewById(R.id.add_alarm_btn_save).performClick();
		// Saving an edited alarm updates row 1 in place, so the count stays two and the unchanged
		// time stays 08:00.
		UiWait.until(() -> "Office".equals(value(main, "1", AlarmColumns.LABEL)));
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("08:00", value(main, "1", AlarmColumns.TIME));
	}

	@Test
	public void deleteFromTheEditScreenCancelsTheAlarm() throws Exception {
		// The alarm is switched on first so that there is a held alarm for the delete to cancel.
		switchOf(0).performClick();
		UiWait.until(() -> scheduledIds(main).contains("1"));

		list.performItemClick(list.getChildAt(0), 0, 1);
		AddAlarmActivity edit = open(shadowOf(main).getNextStartedActivity());
		edit.findViewById(R.id.add_alarm_btn_delete).performClick();
		// Deleting removes the row, so value returns null, and AlarmManager ends empty because
		// alarm 2 was never switched on.
		UiWait.until(() -> list.getAdapter().getCount() == 1);
		assertNull(value(main, "1", AlarmColumns.TIME));
		assertTrue(scheduledIds(main).isEmpty());
	}

	@Test
	public void deleteFromTheContextMenuCancelsTheAlarm() throws Exception {
		switchOf(1).performClick();
		UiWait.until(() -> scheduledIds(main).contains("2"));

		// Position 1 holds alarm 2; its Delete must both remove the row and cancel what the switch
		// scheduled.
		contextMenu(list, 1, "Delete");
		UiWait.until(() -> list.getAdapter().getCount() == 1);
		assertNull(value(main, "2", AlarmColumns.TIME));
		assertTrue(scheduledIds(main).isEmpty());
	}

	@Test
	public void switchAndContextMenuTurnTheAlarmOnAndOff() throws Exception {
		switchOf(0).performClick();
		UiWait.until(() -> "1".equals(value(main, "1", AlarmColumns.IS_ACTIVE)));
		UiWait.until(() -> scheduledIds(main).contains("1"));

		// turning off clears the snooze
		ContentValues snoozed = new ContentValues();
		// Snooze state is written straight through the resolver, so the switch-off below has
		// something to clear.
		snoozed.put(AlarmColumns.IS_SNOOZED.getName(), 2);
		snoozed.put(AlarmColumns.EXTRA_TIME.getName(), 5000);
		main.getContentResolver().update(AlarmObject.CONTENT_URI, snoozed, "_id=1", null);
		UiWait.settle();
		switchOf(0).performClick();
		UiWait.until(() -> "0".equals(value(main, "1", AlarmColumns.IS_ACTIVE)));
		assertEquals("0", value(main, "1", AlarmColumns.IS_SNOOZED));
		assertEquals("0", value(main, "1", AlarmColumns.EXTRA_TIME));
		assertTrue(scheduledIds(main).isEmpty());

		// The context menu keeps the same rules for alarm 2: Disable must clear the same snooze
		// fields as the switch.
		contextMenu(list, 1, "Enable");
		UiWait.until(() -> "1".equals(value(main, "2", AlarmColumns.IS_ACTIVE)));
		main.getContentResolver().update(AlarmObject.CONTENT_URI, snoozed, "_id=2", null);
		UiWait.settle();
		contextMenu(list, 1, "Disable");
		UiWait.until(() -> "0".equals(value(main, "2", AlarmColumns.IS_ACTIVE)));
		assertEquals("0", value(main, "2", AlarmColumns.IS_SNOOZED));
		assertEquals("0", value(main, "2", AlarmColumns.EXTRA_TIME));
	}

	@Test
	public void anUpdateThatCompletesAfterTheUserLeftStillSchedules() throws Exception {
		// The tag is the one FragmentPagerAdapter gives the fragment on page 0 of the pager.
		AlarmFragment alarms = (AlarmFragment) main.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":0");
		// The handler is taken before the activity is destroyed, so the update below runs with its
		// screen gone.
		AsyncQueryHandler handler = ReflectionHelpers.getField(alarms, "asyncQueryHandler");
		controller.pause().stop().destroy();
		// Robolectric runs a query handler's work at once: here the context menu's Enable completes after the user left
		ContentValues on = new ContentValues();
		on.put(AlarmColumns.IS_ACTIVE.getName(), 1);
		handler.startUpdate(0, null, AlarmObject.CONTENT_URI, on, "_id=?", new String[] { "2" });
		// No waiting here: alarm 2 must already be held when startUpdate returns.
		assertTrue(scheduledIds(main).contains("2"));
	}

	@Test
	public void duplicateAddsTheSameAlarmAgain() throws Exception {
		// Duplicate appends a copy of alarm 2 at position 2 with the same time, label and days.
		contextMenu(list, 1, "Duplicate");
		UiWait.until(() -> list.getAdapter().getCount() == 3);
		MainActivityTest.assertRow(list, 2, "10:00", "Weekend", "Sat,Sun");
	}

	@Test
	public void soundTypeEnablesTheSoundSettingsAndTheChoiceIsStored() throws Exception {
		// Registering MediaTitles under the media store authority makes every title lookup for a
		// picked sound return "Morning".
		Robolectric.setupContentProvider(MediaTitles.class, MediaStore.AUTHORITY);
		main.findViewById(R.id.add_alarm).performClick();
		AddAlarmActivity add = open(shadowOf(main).getNextStartedActivity());
		Preference select = preference(add, R.string.add_alarm_select_sounds);

		// Sound type 0 disables the sound picker, vibration and volume.
		chooseSoundType(add, 0);
		assertFalse(select.isEnabled());
		assertFalse(preference(add, R.string.add_alarm_vibrate).isEnabled());
		assertFalse(preference(add, R.string.add_alarm_volume).isEnabled());

		// Type 1 enables the picker and the volume crescendo, and the picker asks for a ringtone
		// by result.
		chooseSoundType(add, 1);
		assertTrue(select.isEnabled());
		assertTrue(preference(add, R.string.add_alarm_volume_increases).isEnabled());
		clickPreference(add, R.string.add_alarm_select_sounds);
		ShadowActivity.IntentForResult picker = shadowOf(add).getNextStartedActivityForResult();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
		Uri ringtone = Uri.parse("content://media/internal/audio/media/7");
		// receiveResult hands the picked ringtone back as if the picker had returned it.
		shadowOf(add).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, ringtone));
		assertEquals("Select ringtone", select.getTitle());

		// Type 2 retitles the same preference; its click opens a chooser wrapping a GET_CONTENT
		// request for any audio type.
		chooseSoundType(add, 2);
		assertEquals("Select music", select.getTitle());
		clickPreference(add, R.string.add_alarm_select_sounds);
		ShadowActivity.IntentForResult chooser = shadowOf(add).getNextStartedActivityForResult();
		Intent content = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
		assertEquals("audio/*", content.getType());
		Uri music = Uri.parse("content://media/external/audio/media/9");
		shadowOf(add).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(music));
		// The summary is the title that MediaTitles returned for the picked music.
		assertEquals("Morning", select.getSummary());

		add.findViewById(R.id.add_alarm_btn_save).performClick();
		UiWait.until(() -> list.getAdapter().getCount() == 3);
		// Both picked URIs stay in the row, though only type 2, music, is selected.
		assertEquals("2", value(main, "3", AlarmColumns.SOUND_TYPE));
		assertEquals(ringtone.toString(), value(main, "3", AlarmColumns.RINGTONE_URI));
		assertEquals(music.toString(), value(main, "3", AlarmColumns.MUSIC_URI));
	}

	/** The phone's media store: every sound is titled "Morning" */
	public static class MediaTitles extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Any query, whatever its uri or selection, gets one row holding only a title column.
			MatrixCursor titled = new MatrixCursor(new String[] { MediaStore.MediaColumns.TITLE });
			titled.addRow(new Object[] { "Morning" });
			return titled;
		}

		@Override
		public String getType(Uri uri) {
			return "audio/ogg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * The index is both the list position clicked and the type value saved, so type 2 is stored as
	 * "2".
	 */
	private void chooseSoundType(AddAlarmActivity add, int type) throws Exception {
		Dialog dialog = clickPreference(add, R.string.add_alarm_sound_type);
		((AlertDialog) dialog).getListView().performItemClick(null, type, type);
		UiWait.settle();
	}

	private Switch switchOf(int position) {
		// getChildAt counts laid-out rows only, so the position must be on screen.
		return (Switch) list.getChildAt(position).findViewById(R.id.switch2);
	}

	/** Long-presses the row and picks the menu item */
	static void contextMenu(ListView list, int position, String title) throws Exception {
		// The latest dialog is taken as the menu just shown; items match by title text, and a
		// missing title fails the test.
		list.showContextMenuForChild(list.getChildAt(position));
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (title.equals(items.getItem(i).toString())) {
				shadowOf(menu).clickOnItem(i);
				UiWait.settle();
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/**
	 * setup runs create, start and resume, so the returned screen already has its preferences in
	 * place.
	 */
	static AddAlarmActivity open(Intent intent) {
		return Robolectric.buildActivity(AddAlarmActivity.class, intent).setup().get();
	}

	static Preference preference(PreferenceActivity activity, int key) {
		return activity.findPreference(activity.getString(key));
	}

	/** Taps the preference's row; returns the dialog that it opens */
	static Dialog clickPreference(PreferenceActivity activity, int key) throws Exception {
		ListView prefs = activity.getListView();
		ListAdapter adapter = prefs.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (activity.getString(key).equals(((Preference) adapter.getItem(i)).getKey())) {
				// performItemClick needs a row view, so one is built with getView and no recycled
				// view.
				prefs.performItemClick(adapter.getView(i, null, prefs), i, adapter.getItemId(i));
				UiWait.settle();
				// For a preference that opens no dialog this returns whatever dialog was shown
				// last, so callers ignore it there.
				return ShadowDialog.getLatestDialog();
			}
		}
		throw new AssertionError("no preference " + activity.getString(key));
	}

	static void positive(Dialog dialog) throws Exception {
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		UiWait.settle();
	}

	/**
	 * Depth-first: the view itself if it matches, else the first match among its children in
	 * order, else null.
	 */
	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The column of the alarm's row, null when there is no such row */
	static String value(Context context, String id, AlarmColumns column) {
		Cursor cursor = context.getContentResolver().query(AlarmObject.CONTENT_URI, AlarmQuery.PROJECTION,
				"_id=?", new String[] { id }, null);
		try {
			// Every column is read as a string, so flags come back as "0" or "1", and a missing
			// row gives null.
			return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex(column.getName())) : null;
		} finally {
			cursor.close();
		}
	}

	/** The ids of the alarms that AlarmManager holds */
	static List<String> scheduledIds(Context context) {
		List<String> ids = new ArrayList<String>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(
				(AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			// Each pending intent carries the alarm id as its data string, the form the tests
			// compare against.
			ids.add(shadowOf(alarm.operation).getSavedIntent().getDataString());
		}
		return ids;
	}
}
