/*
 * Creates and upgrades the app's SQLite database, which holds an alarm table and a stopwatch table
 * whose columns come from the two column enums. On creation it builds each CREATE TABLE statement
 * from the enum constants and seeds two inactive default alarms with localized labels. Any version
 * change drops both tables and reruns creation, so stored rows are replaced by the defaults.
 */
package com.brinono.alarm.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.brinono.alarm.R;

public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "com.brinono.alarm";
	/**
	 * Raising this number makes the framework call onUpgrade on existing installs, which discards
	 * every stored alarm and lap.
	 */
	private static final int DATABASE_VERSION = 15;

	/**
	 * Used only in onCreate, to load the localized labels of the default alarms.
	 */
	private Context context;

	DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		final StringBuilder queryBuilder = new StringBuilder(1024);

		// AlarmTable creating table deafualt columns

		queryBuilder.append("CREATE TABLE ")
				.append("AlarmTable").append(" (");

		// Columns appear in enum declaration order; only _id becomes an autoincrementing integer
		// primary key.
		for (AlarmColumns col : AlarmColumns.values()) {
			if (col.equals(AlarmColumns._ID)) {
				queryBuilder.append(AlarmColumns._ID.getName())
						.append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
			} else {
				// Each other column is written as its name immediately followed by its type's
				// name, with nothing inserted between them here.
				queryBuilder.append(col.getName())
						.append(col.getType().getName());
			}
		}

		// With ON CONFLICT REPLACE, inserting a row whose _id already exists deletes the old row
		// and keeps the new one.
		queryBuilder.append("UNIQUE (")
				.append(AlarmColumns._ID.getName())
				.append(") ON CONFLICT REPLACE)");
		db.execSQL(queryBuilder.toString());
		// Clearing the builder lets the stopwatch statement reuse it.
		queryBuilder.setLength(0);

		// add deafult data
		String defaultRepeatWork = "MonOV=I=XseparatorX=I=VO"
				+ "TueOV=I=XseparatorX=I=VO" + "WedOV=I=XseparatorX=I=VO"
				+ "ThuOV=I=XseparatorX=I=VO" + "FriOV=I=XseparatorX=I=VO";

		// The repeat value lists day abbreviations, each followed by the same separator token:
		// Monday to Friday for this alarm, Saturday and Sunday for the second.
		ContentValues valeueEntry = new ContentValues();

		valeueEntry.put(AlarmColumns.LABEL.getName(),
				context.getString(R.string.work));
		// Both defaults start inactive and unsnoozed, with volume 100, snooze duration 10, and
		// VIBRATE and VOLUME_SRECENDO false.
		valeueEntry.put(AlarmColumns.IS_ACTIVE.getName(), "0");			
		valeueEntry.put(AlarmColumns.IS_SNOOZED.getName(), 0);
		valeueEntry.put(AlarmColumns.TIME.getName(), "08:00");
		valeueEntry.put(AlarmColumns.REPEAT.getName(), defaultRepeatWork);
		valeueEntry.put(AlarmColumns.SOUND_TYPE.getName(), 1);		
		valeueEntry.put(AlarmColumns.VIBRATE.getName(), false);
		valeueEntry.put(AlarmColumns.VOLUME_SRECENDO.getName(), false);
		valeueEntry.put(AlarmColumns.ALARM_VOLUME.getName(), 100);
		valeueEntry.put(AlarmColumns.SNOOZE_DURATION.getName(), 10);
		valeueEntry.put(AlarmColumns.EXTRA_TIME.getName(), 0);

		// TIME_IN_LONG, RINGTONE_URI and MUSIC_URI are left out of both default rows.
		db.insert("AlarmTable", null, valeueEntry);

		String defaultRepeatWeekend = "SatOV=I=XseparatorX=I=VO"
				+ "SunOV=I=XseparatorX=I=VO";

		valeueEntry = new ContentValues();

		valeueEntry.put(AlarmColumns.LABEL.getName(),
				context.getString(R.string.weekend));
		valeueEntry.put(AlarmColumns.IS_ACTIVE.getName(), "0");		
		valeueEntry.put(AlarmColumns.IS_SNOOZED.getName(), 0);
		valeueEntry.put(AlarmColumns.TIME.getName(), "10:00");
		valeueEntry.put(AlarmColumns.REPEAT.getName(), defaultRepeatWeekend);
		valeueEntry.put(AlarmColumns.SOUND_TYPE.getName(), 1);		
		valeueEntry.put(AlarmColumns.VIBRATE.getName(), false);
		valeueEntry.put(AlarmColumns.VOLUME_SRECENDO.getName(), false);
		valeueEntry.put(AlarmColumns.ALARM_VOLUME.getName(), 100);
		valeueEntry.put(AlarmColumns.SNOOZE_DURATION.getName(), 10);
		valeueEntry.put(AlarmColumns.EXTRA_TIME.getName(), 0);

		db.insert("AlarmTable", null, valeueEntry);

		// StopWatch table

		queryBuilder.append("CREATE TABLE ")
				.append("StopWatchTable").append(" (");

		// Built the same way as the alarm table, driven by the stopwatch enum; no default rows are
		// inserted.
		for (StopWatchColumns col : StopWatchColumns.values()) {
			if (col.equals(StopWatchColumns._ID)) {
				queryBuilder.append(StopWatchColumns._ID.getName())
						.append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
			} else {
				queryBuilder.append(col.getName()).append(
						col.getType().getName());
			}
		}

		queryBuilder.append("UNIQUE (")
				.append(StopWatchColumns._ID.getName())
				.append(") ON CONFLICT REPLACE)");
		db.execSQL(queryBuilder.toString());
		queryBuilder.setLength(0);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(DatabaseHelper.class.getSimpleName(),
				"Upgrading database from v." + oldVersion + " to v."
						+ newVersion);

		
		// These two tables are dropped; onCreate then recreates both and reinserts the two default
		// alarms.
		String[] tables = { "AlarmTable", "StopWatchTable"};

		for (String table : tables) {
			db.execSQL("DROP TABLE IF EXISTS " + table);
		}

		// Now recreate the database
		onCreate(db);
	}
}
