/*
 * Holds a token and the column list for reading alarm rows; cursor column indexes follow
 * PROJECTION's order, which is not the enum's order.
 */
package com.brinono.alarm.db;

public interface AlarmQuery {
    static final int _TOKEN = 17;
    /**
     * The id is qualified with the table name, giving "AlarmTable._id", while the other fourteen
     * columns are bare names.
     */
    static final String[] PROJECTION = {"AlarmTable" + "." + AlarmColumns._ID.getName(),
    	AlarmColumns.LABEL.getName(), AlarmColumns.TIME.getName(),
    	AlarmColumns.REPEAT.getName(), AlarmColumns.ALARM_VOLUME.getName(),
    	AlarmColumns.IS_SNOOZED.getName(), AlarmColumns.VIBRATE.getName(),
    	AlarmColumns.IS_ACTIVE.getName(), AlarmColumns.SOUND_TYPE.getName(),
    	AlarmColumns.VOLUME_SRECENDO.getName(), AlarmColumns.SNOOZE_DURATION.getName(),
    	AlarmColumns.RINGTONE_URI.getName(), AlarmColumns.MUSIC_URI.getName(),	
    	AlarmColumns.TIME_IN_LONG.getName(), AlarmColumns.EXTRA_TIME.getName()
    };


}
