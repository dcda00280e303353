/*
 * Routes two content URIs under the schema's authority to the alarm and stop watch tables of
 * DatabaseHelper, and runs query, insert, update and delete on the chosen table. getTable resolves
 * the table for every operation and throws IllegalArgumentException on an unknown URI, while
 * getType returns null for one. Each write notifies observers of the URI it was given, and each
 * query cursor watches that same URI, so open cursors learn of later changes.
 */
package com.brinono.alarm.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.brinono.alarm.model.AlarmObject;
import com.brinono.alarm.model.StopWatchObject;

/**
 * Serves the alarm and stop watch tables of DatabaseHelper.
 */
public class AlarmProvider extends ContentProvider {

	private static final int ALARMS = 1;
	private static final int LAPS = 2;

	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		sUriMatcher.addURI(AlarmDBSchema.CONTENT_AUTHORITY, "AlarmTable", ALARMS);
		sUriMatcher.addURI(AlarmDBSchema.CONTENT_AUTHORITY, "StopWatchTable", LAPS);
	}

	private DatabaseHelper mOpenHelper;

	@Override
	public boolean onCreate() {
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		switch (sUriMatcher.match(uri)) {
		case ALARMS:
			return AlarmObject.CONTENT_TYPE;
		case LAPS:
			return StopWatchObject.CONTENT_TYPE;
		default:
			return null;
		}
	}

	private String getTable(Uri uri) {
		switch (sUriMatcher.match(uri)) {
		case ALARMS:
			return "AlarmTable";
		case LAPS:
			return "StopWatchTable";
		default:
			throw new IllegalArgumentException("Unknown uri: " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = mOpenHelper.getReadableDatabase().query(getTable(uri), projection, selection,
				selectionArgs, null, null, sortOrder);
		// Ties the cursor to the queried URI so that the notifyChange calls in insert, update and
		// delete refresh it.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// insertOrThrow raises SQLException on failure instead of returning -1, so the returned
		// URI never ends in -1.
		long id = mOpenHelper.getWritableDatabase().insertOrThrow(getTable(uri), null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = mOpenHelper.getWritableDatabase().update(getTable(uri), values, selection, selectionArgs);
		// Observers are notified even when no row changed (count 0).
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// A null selection deletes every row of the table.
		int count = mOpenHelper.getWritableDatabase().delete(getTable(uri), selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
