/*
 * Shows the current clock time, a scheduled-alarm text line and a list of stored alarms, and lets
 * the user add, edit, enable or disable, duplicate, preview or delete alarms. A cursor loader
 * fills the list adapter from the alarm content URI. Writes go through an AsyncQueryHandler whose
 * completion callbacks ask ScheduleManager to reschedule. Views are looked up in onCreateView and
 * must exist before onActivityCreated wires up the adapter, loader and context menu. Two broadcast
 * receivers, registered in onResume and unregistered in onPause, refresh the clock each minute and
 * show schedule text sent with the UPDATE_TIME action.
 */
package com.brinono.alarm;

import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.brinono.alarm.adapters.AlarmAdapter;
import com.brinono.alarm.db.AlarmColumns;
import com.brinono.alarm.db.AlarmQuery;
import com.brinono.alarm.model.AlarmObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class AlarmFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Used both as the broadcast action and as the name of the string extra that carries the
     * schedule text.
     */
    public static final String UPDATE_TIME = "update_time";

    /**
     * Loader id passed to initLoader. onCreateLoader ignores the id and always builds the
     * alarm-list loader.
     */
    public static final int ALARM = 1;

    /**
     * 24-hour pattern, so 7:05 pm shows as "19:05". Its locale is taken once, when the class
     * loads.
     */
    private static final SimpleDateFormat df = new SimpleDateFormat("HH:mm", Locale.getDefault());

    /**
     * Item ids for the context menu, matched in onContextItemSelected. They differ from the
     * display orders given in menu.add.
     */
    final int ENABLE_DISABLE = 0;
    final int EDIT = 1;
    final int DUPLICATE = 2;
    final int PREVIEW = 3;
    final int DELETE = 4;

    private TextView mCurrentTime;
    private TextView mScheduleAlarm;

    private ListView listAlarms;
    private View mAddAlarm;

    private CursorAdapter mAdapter;

    /**
     * Built in onActivityCreated. Every insert, update and delete from this fragment goes through
     * it, so each one ends with a reschedule.
     */
    private AsyncQueryHandler asyncQueryHandler;

    private IntentFilter mIntentFilter;
    private IntentFilter updateFilter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        updateTime();

        // The application's context: a query may complete after the fragment is detached
        final Context context = getActivity().getApplicationContext();
        asyncQueryHandler = new AsyncQueryHandler(getActivity().getContentResolver()) {
            @Override
            protected void onInsertComplete(int token, Object cookie, Uri uri) {
                super.onInsertComplete(token, cookie, uri);
                // Only the insert callback notifies observers of the alarm URI, which makes the
                // list loader reload after a duplicate.
                context.getContentResolver().notifyChange(AlarmObject.CONTENT_URI, null);
//                Set alarm to proper time
                ScheduleManager.getInstance().scheduleAlarm(context);
            }

            @Override
            protected void onUpdateComplete(int token, Object cookie, int result) {
                super.onUpdateComplete(token, cookie, result);
                ScheduleManager.getInstance().scheduleAlarm(context);
            }

            @Override
            protected void onDeleteComplete(int token, Object cookie, int result) {
                super.onDeleteComplete(token, cookie, result);
                ScheduleManager.getInstance().scheduleAlarm(context);
            }
        };

        // Starts with no cursor; rows appear when onLoadFinished swaps the loader's cursor in.
        mAdapter = new AlarmAdapter(getActivity(), null);
        listAlarms.setAdapter(mAdapter);
        listAlarms.setOnItemClickListener(this);

        // Uses the activity's loader manager, so the loader is keyed by ALARM within the host
        // activity.
        getActivity().getSupportLoaderManager().initLoader(ALARM, Bundle.EMPTY, this);

        // Makes a long press on a row open the menu built in onCreateContextMenu; the row id
        // arrives through AdapterContextMenuInfo.
        registerForContextMenu(listAlarms);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's root layout parameters are not resolved
        // against the container.
        View v = inflater.inflate(R.layout.alarm_fragment, null);

        mCurrentTime = (TextView) v.findViewById(R.id.current_time);

        // Requires the host activity to be a MainActivity; any other host fails this cast.
        Typeface typeface = ((MainActivity) getActivity()).getTypeFace();
        mCurrentTime.setTypeface(typeface);

        mScheduleAlarm = (TextView) v.findViewById(R.id.alarm_schedule);

        listAlarms = (ListView) v.findViewById(R.id.alarm_list);

        mAddAlarm = v.findViewById(R.id.add_alarm);
        mAddAlarm.setOnClickListener(this);

        return v;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo acmi = null;
        try {
            acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
        }
        // Synchronous query for the pressed row, matched by its list id. It feeds the header title
        // and the current enabled state.
        Cursor cursor = getActivity().getContentResolver().query(AlarmObject.CONTENT_URI, AlarmQuery.PROJECTION, AlarmColumns._ID.getName() + "=?", new String[]{String.valueOf(acmi.id)}, null);

        menu.setHeaderIcon(R.drawable.ic_launcher);
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        // Falls back to the current formatted time when the row cannot be read.
        menu.setHeaderTitle(cursor != null && cursor.moveToFirst()
                ? cursor.getString(cursor.getColumnIndex(AlarmColumns.TIME.getName())) : df.format(calendar.getTime()));

        // Returns 0 when the cursor is null or empty, so such an alarm is offered "enable".
        // isEnable also closes this cursor.
        int enable = isEnable(cursor);

        // The order of the enable/disable item carries the current state, read back on selection
        menu.add(Menu.NONE, ENABLE_DISABLE, enable, enable == 1? getString(R.string.disable) : getString(R.string.enable));
        menu.add(Menu.NONE, EDIT, 1, getString(R.string.edit));
        menu.add(Menu.NONE, DUPLICATE, 2, getString(R.string.duplicate));
        menu.add(Menu.NONE, PREVIEW, 3, getString(R.string.preview));
        menu.add(Menu.NONE, DELETE, 4, getString(R.string.delete));


    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo acmi;
        try {
            acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            return false;
        }
        switch (item.getItemId()) {
            case ENABLE_DISABLE:
                ContentValues cv = new ContentValues();
                // Flips the state stored as the item order: order 1 (active) writes 0, order 0
                // writes 1.
                cv.put(AlarmColumns.IS_ACTIVE.getName(), Math.abs(1 - item.getOrder()));
                // Disabling also clears the extra time and the snooze flag. Enabling leaves those
                // columns as they are.
                if (item.getOrder() == 1) {
                    cv.put(AlarmColumns.EXTRA_TIME.getName(), 0);
                    cv.put(AlarmColumns.IS_SNOOZED.getName(), 0);
                }
                // The callback reschedules once the provider has applied the update.
                asyncQueryHandler.startUpdate(0, null, AlarmObject.CONTENT_URI, cv, AlarmColumns._ID.getName() + "=?", new String[]{String.valueOf(acmi.id)});
                break;
            case EDIT:
                editAlarm(acmi.id);
                break;
            case DUPLICATE:
                // This cursor is owned by duplicateAlarm, which closes it on every path.
                Cursor cursor = getActivity().getContentResolver().query(AlarmObject.CONTENT_URI, AlarmQuery.PROJECTION, AlarmColumns._ID.getName() + "=?", new String[]{String.valueOf(acmi.id)}, null);
                duplicateAlarm(cursor);
                break;
            case PREVIEW:
                Intent intent = new Intent(getActivity(), WakeUpActivity.class);
                // The preview screen is not kept in the back stack once the user leaves it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.putExtra(AlarmColumns._ID.getName(), String.valueOf(acmi.id));
                startActivity(intent);
                break;
            case DELETE:
                // Cancels any pending alarm for this id before the row is removed; the delete
                // callback then reschedules from the remaining rows.
                ScheduleManager.getInstance().stopAlarm(getActivity(), String.valueOf(acmi.id));
                asyncQueryHandler.startDelete(0, null, AlarmObject.CONTENT_URI, AlarmColumns._ID.getName() + "=?", new String[]{String.valueOf(acmi.id)});
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Receives ACTION_TIME_TICK, once a minute while registered. It refreshes the clock and, when
     * attached, asks ScheduleManager to recompute the schedule text.
     */
    private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTime();
            if (getActivity() != null)
                ScheduleManager.getInstance().updateScheduledTime(getActivity());
        }
    };

    /**
     * Ignored while the fragment is detached, so no text is set then.
     */
    public void updateScheduleTime(String time) {
        if (getActivity() != null)
            mScheduleAlarm.setText(time);
    }

    /**
     * Shows the text that arrives with an UPDATE_TIME broadcast, such as the one requested from
     * ScheduleManager on resume or on a clock tick.
     */
    final BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(UPDATE_TIME)) {
                String time = intent.getStringExtra(UPDATE_TIME);
                updateScheduleTime(time);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Filters are rebuilt on every resume. Registration is paired with the unregister
            // calls in onPause.
            mIntentFilter = new IntentFilter();
            mIntentFilter.addAction(Intent.ACTION_TIME_TICK);
            getActivity().registerReceiver(mIntentReceiver, mIntentFilter);

            updateFilter = new IntentFilter();
            updateFilter.addAction(UPDATE_TIME);
            getActivity().registerReceiver(mUpdateReceiver, updateFilter);

            if (getActivity() != null)
                ScheduleManager.getInstance().updateScheduledTime(getActivity());

            updateTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Any exception, such as a receiver that is not registered, is printed and not
            // rethrown.
            getActivity().unregisterReceiver(mIntentReceiver);
            getActivity().unregisterReceiver(mUpdateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateTime() {
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        mCurrentTime.setText(df.format(cal.getTime()));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loads every alarm row: no selection, arguments or sort order.
        return new CursorLoader(getActivity(), AlarmObject.CONTENT_URI, AlarmQuery.PROJECTION, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The loader keeps ownership of the cursor. swapCursor hands it to the adapter without
        // closing the previous one.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes its cursor.
        mAdapter.swapCursor(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        editAlarm(id);
    }

    /**
     * Passes the row id as a long under NEED_UPDATE. The add button starts the same activity
     * without this extra.
     */
    private void editAlarm(long id) {
        Intent intent = new Intent(getActivity(), AddAlarmActivity.class);
        intent.putExtra(AddAlarmActivity.NEED_UPDATE, id);
        getActivity().startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_alarm:
                Intent intent = new Intent(getActivity(), AddAlarmActivity.class);
                getActivity().startActivity(intent);
                break;
        }
    }

    /**
     * Reads the active flag from the first row and always closes a non-null cursor, so the caller
     * must not use it afterwards.
     */
    private int isEnable(Cursor cursor) {
        int enable = 0;
        if (cursor != null && cursor.moveToFirst()) {
            enable = cursor.getInt(cursor.getColumnIndex(AlarmColumns.IS_ACTIVE.getName()));
        }
        if (cursor != null)
            cursor.close();
        return enable;
    }

    /**
     * Copies eight columns of the first row into a new insert. The id, active, extra time and
     * snooze columns are not copied, so the new row gets whatever values the provider stores for
     * them.
     */
    private void duplicateAlarm(Cursor cursor) {
        if (cursor != null && cursor.moveToFirst()) {
            String time = cursor.getString(cursor.getColumnIndex(AlarmColumns.TIME.getName()));
            String repeat = cursor.getString(cursor.getColumnIndex(AlarmColumns.REPEAT.getName()));
            String label = cursor.getString(cursor.getColumnIndex(AlarmColumns.LABEL.getName()));
            String soundType = cursor.getString(cursor.getColumnIndex(AlarmColumns.SOUND_TYPE.getName()));
            int vibrate = cursor.getInt(cursor.getColumnIndex(AlarmColumns.VIBRATE.getName()));
            int volumeSrecendo = cursor.getInt(cursor.getColumnIndex(AlarmColumns.VOLUME_SRECENDO.getName()));
            int alarmVolume = cursor.getInt(cursor.getColumnIndex(AlarmColumns.ALARM_VOLUME.getName()));
            int duration = cursor.getInt(cursor.getColumnIndex(AlarmColumns.SNOOZE_DURATION.getName()));

            // Closed before the asynchronous insert starts, because every value has already been
            // copied out.
            cursor.close();

            ContentValues cv = new ContentValues();
            cv.put(AlarmColumns.TIME.getName(), time);
            cv.put(AlarmColumns.REPEAT.getName(), repeat);
            cv.put(AlarmColumns.LABEL.getName(), label);
            cv.put(AlarmColumns.SOUND_TYPE.getName(), soundType);
            cv.put(AlarmColumns.VIBRATE.getName(), vibrate);
            cv.put(AlarmColumns.VOLUME_SRECENDO.getName(), volumeSrecendo);
            cv.put(AlarmColumns.ALARM_VOLUME.getName(), alarmVolume);
            cv.put(AlarmColumns.SNOOZE_DURATION.getName(), duration);

            // The insert callback notifies the list and reschedules. A null or empty cursor
            // inserts nothing.
            asyncQueryHandler.startInsert(0, null, AlarmObject.CONTENT_URI, cv);
        } else if (cursor != null) {
            cursor.close();
        }
    }
}
