/*
 * Gives the content URI for stopwatch rows, BASE_CONTENT_URI with "StopWatchTable" appended, their
 * directory MIME type, and a default sort on position ascending, so laps come back in position
 * order.
 */
package com.brinono.alarm.model;

import android.net.Uri;

import com.brinono.alarm.db.AlarmDBSchema;
import com.brinono.alarm.db.StopWatchColumns;

public class StopWatchObject implements AlarmDBSchema{

	 public static final Uri CONTENT_URI =
	            BASE_CONTENT_URI.buildUpon().appendPath("StopWatchTable").build();

	    public static final String DEFAULT_SORT = StopWatchColumns.POSITION.getName()  +" ASC";

	    public static final String CONTENT_TYPE =
	            "vnd.android.cursor.dir/vnd.stopwatch";
}
