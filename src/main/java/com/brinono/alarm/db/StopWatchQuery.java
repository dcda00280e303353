/*
 * Holds a token and the stopwatch column list; cursor indexes run 0 to 3 in PROJECTION's order,
 * with _id table-qualified.
 */
package com.brinono.alarm.db;

public interface StopWatchQuery {
    static final int _TOKEN = 2;
    static final String[] PROJECTION = {"StopWatchTable" + "." + StopWatchColumns._ID.getName(),
    	StopWatchColumns.POSITION.getName(), StopWatchColumns.TIME_LAP.getName(),
    	StopWatchColumns.TIME_LAP_TOP.getName()    	
    };


}
