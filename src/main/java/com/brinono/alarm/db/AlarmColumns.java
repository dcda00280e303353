/*
 * Lists every column of the alarm table with its SQL name and storage type. The table-creation
 * code walks these constants in declaration order, so reordering them reorders the table's
 * columns, and _ID is given special treatment there as the primary key.
 */
package com.brinono.alarm.db;

public enum AlarmColumns {
	_ID("_id", AlarmDBSchema.DBType.INT),
	LABEL("label", AlarmDBSchema.DBType.TEXT),
	TIME("time",AlarmDBSchema.DBType.TEXT),
	REPEAT("repeat", AlarmDBSchema.DBType.TEXT),	 
	SOUND_TYPE("sound_type", AlarmDBSchema.DBType.INT),
	VOLUME_SRECENDO("volume_srecendo", AlarmDBSchema.DBType.TEXT),
	ALARM_VOLUME("alarm_volume", AlarmDBSchema.DBType.TEXT),
	SNOOZE_DURATION("snooze_duration", AlarmDBSchema.DBType.TEXT),
	VIBRATE("vibrate", AlarmDBSchema.DBType.TEXT),
	RINGTONE_URI("ringtone_uri", AlarmDBSchema.DBType.TEXT),
	MUSIC_URI("music_uri", AlarmDBSchema.DBType.TEXT),
	IS_SNOOZED("is_snoozed", AlarmDBSchema.DBType.INT),	
	EXTRA_TIME("extra_time", AlarmDBSchema.DBType.INT),
	TIME_IN_LONG("time_in_long", AlarmDBSchema.DBType.TEXT),
	IS_ACTIVE("is_active", AlarmDBSchema.DBType.INT);	
	

	/**
	 * Used as the column name in SQL and in content values, and as the intent extra key for the id
	 * and repeat fields.
	 */
	private String columnName;
	private AlarmDBSchema.DBType type;

	AlarmColumns(String columnName, AlarmDBSchema.DBType type) {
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
