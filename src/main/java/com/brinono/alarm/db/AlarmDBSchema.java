package com.brinono.alarm.db;

import android.net.Uri;

public interface AlarmDBSchema {
	String CONTENT_AUTHORITY = "com.brinono.alarm";

	Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

	/**
	 * SQL type of a column, with the comma that DatabaseHelper needs after each column.
	 */
	enum DBType {
		INT(" INTEGER,"),
		TEXT(" TEXT,");

		private String name;

		DBType(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}
}
