/*
 * Gives the content URI for alarm rows, BASE_CONTENT_URI with "AlarmTable" appended, and their
 * directory MIME type.
 */
package com.brinono.alarm.model;

import android.net.Uri;

import com.brinono.alarm.db.AlarmDBSchema;

public class AlarmObject implements AlarmDBSchema{
	 public static final Uri CONTENT_URI =
	            BASE_CONTENT_URI.buildUpon().appendPath("AlarmTable").build();

	    public static final String CONTENT_TYPE =
	            "vnd.android.cursor.dir/vnd.alarm";
}
