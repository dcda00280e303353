/*
 * Lists the stopwatch table's columns with their SQL names and types; declaration order sets the
 * table's column order, and _ID becomes the primary key.
 */
package com.brinono.alarm.db;

public enum StopWatchColumns {
	_ID("_id", AlarmDBSchema.DBType.INT),
	POSITION("position",AlarmDBSchema.DBType.INT),
	TIME_LAP("time_lap", AlarmDBSchema.DBType.TEXT),
	TIME_LAP_TOP("tap_lap_TOP", AlarmDBSchema.DBType.TEXT);

	private String columnName;
	private AlarmDBSchema.DBType type;

	StopWatchColumns(String columnName, AlarmDBSchema.DBType type) {
		this.columnName = columnName;
		this.type = type;
	}

	public String getName() {
		return columnName;
	}

	public AlarmDBSchema.DBType getType() {
		return type;
	}
	
}
