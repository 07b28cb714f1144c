/*
 * Shows the rows of the local "call_logs" table newest first, with a section label over the first
 * row of each age range. queryDB runs DBQuery, which opens the database and cursor in the
 * background, then on the UI thread builds the adapter and the header labels, wires the list and
 * closes the previous cursor. setViewValue adjusts how each column is drawn. A tap asks the host
 * activity to call the row's number, and a long press starts a contextual mode whose ModeCallback
 * deletes the checked rows after confirmation or toggles select-all. The host must implement
 * OnCallRequestListener and be an ActionBarActivity. The list, adapter and database are only set
 * once a query has finished, so clicks and deletes depend on queryDB having run.
 */
package com.valvilix.prodialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class CallLogsFragment extends Fragment implements AdapterView.OnItemClickListener ,SimpleCursorAdapter.ViewBinder, AdapterView.OnItemLongClickListener{

    // the columns from the call log database table
    private final static String[] FROM_COLUMNS = { "number",
            "date_time",
            "duration",
            "name",
            "thumbnail_uri",
            "call_type"};
    // the corresponding call log item views
    private final static int[] TO_IDS = { R.id.call_log_number,R.id.call_log_datetime,R.id.call_log_duration,R.id.call_log_name,R.id.call_log_thumbnail,R.id.call_log_call_type};
    // the call logs projection
    private final static String[] PROJECTION = {
            "_id",
            "number",
            "date_time",
            "duration",
            "name",
            "thumbnail_uri",
            "call_type"
    };

    /**
     * Positions in PROJECTION, which are also the cursor column indexes that setViewValue
     * receives, so reordering PROJECTION means updating these. The _id column at 0 is needed by
     * the cursor adapter, and its values are the row ids that getCheckedItemIds returns for
     * deletion.
     */
    private final static int CALL_LOG_ID_INDEX = 0;
    private final static int CALL_LOG_NUMBER_INDEX = 1;
    private final static int CALL_LOG_DATE_TIME_INDEX = 2;
    private final static int CALL_LOG_DURATION_INDEX = 3;
    private final static int CALL_LOG_NAME_INDEX = 4;
    private final static int CALL_LOG_THUMBNAIL_URI_INDEX = 5;

    private final static int CALL_LOG_CALL_TYPE_INDEX = 6;

    // reference to the call logs database
    SQLiteDatabase db;
    // reference to the CallLogEntity database helper for opening/creating the call logs database
    DialerDbHelper mDbHelper;

    // reference to the call logs entity content uri
    Uri mCallLogUri;
    // call log list view
    ListView mCallLogList;

    private String mSearchString = "";
    /**
     * One slot per cursor row; a non-empty entry is a header drawn above that row. Rebuilt on
     * every refresh.
     */
    String [] headerList;
    // the call logs cursor adapter
    private SimpleCursorAdapter mCursorAdapter;
    // the call logs cursor
    private Cursor mCallLogsCursor;
    /**
     * Set in onAttach and used to hand a tapped number to the activity.
     */
    OnCallRequestListener mCallRequestListener;

    /**
     * Non-null while the contextual action bar is shown; reset in onDestroyActionMode.
     */
    public ActionMode mMode;

    public Cursor getCallLogsCursor() {
        return mCallLogsCursor;
    }

    public SimpleCursorAdapter getCallLogsCursorAdapter() {
        return mCursorAdapter;
    }

    /**
     * Factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment CallLogsFragment.
     */

    public static CallLogsFragment newInstance() {
        CallLogsFragment fragment;
        try {
            fragment = new CallLogsFragment();
        } catch (Exception e) {
            // Callers receive null if construction throws.
            fragment = null;
            Log.e("ng", "TP:: EXCEPTION : " + Log.getStackTraceString(e));
        }
        return fragment;
    }

    public CallLogsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_call_logs, container, false);
        return view;
    }

    /**
     * In multiple-choice mode the ListView has already toggled the tapped row before this runs.
     * While the action mode is active, the method therefore only ends the mode once no row is left
     * checked. Otherwise it clears the check the tap just set and passes the row's number to the
     * host to place a call.
     */
    @Override
    public void onItemClick(AdapterView parent, View item, int position, long rowID) {
        Cursor cursor = ((SimpleCursorAdapter)parent.getAdapter()).getCursor();
        // Moving the cursor makes the number read below belong to the tapped row.
        cursor.moveToPosition(position);
        if(mMode!= null) {
            SparseBooleanArray sp = mCallLogList.getCheckedItemPositions();
            boolean flag = false;
            // Unchecked rows can stay in the array with a false value, so the loop looks for any
            // true value instead of trusting the size.
            for(int i=0; i<sp.size() && !flag; i++) {
                flag = sp.valueAt(i);
            }
            if(!flag) mMode.finish();
            // Repaints the rows so getView updates the selected backgrounds.
            mCursorAdapter.notifyDataSetChanged();
        } else {
            mCallLogList.setItemChecked(position, false);
            mCallRequestListener.onCallRequest(cursor.getString(CALL_LOG_NUMBER_INDEX));
        }
    }

    /**
     * Toggles the row itself, then starts the action mode if at least one row is checked and ends
     * it if none are. Returning true consumes the long press, so no click follows.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        mCallLogList.setItemChecked(position, !mCallLogList.isItemChecked(position));
        SparseBooleanArray sp = mCallLogList.getCheckedItemPositions();
        boolean flag = false;
        for(int i=0; i<sp.size() && !flag; i++) {
            flag = sp.valueAt(i);
        }
        if(flag) {
            if(mMode == null) {
                mMode = ((ActionBarActivity)getActivity()).startSupportActionMode(new ModeCallback());
            }
        } else {
            if(mMode!=null)
                mMode.finish();
        }
        mCursorAdapter.notifyDataSetChanged();

        return true;
    }

    /**
     * Branches are tried in order, and the first match wins. Returning false leaves the view to
     * the adapter's default binding, which sets text, or an image from the thumbnail URI. With no
     * name, the name slot shows the number and the separate number line is hidden, so the number
     * appears once. Call types 0 to 3 map to the outgoing, incoming, missed and disconnected
     * icons.
     */
    @Override
    //returns a boolean value telling the UI whether we handled the view or not.
    public boolean setViewValue(View view, Cursor cursor, int index) {

        boolean handled = false;
        // Only a null thumbnail gets the placeholder; a stored URI falls through to the default
        // image binding.
        if ((index == CALL_LOG_THUMBNAIL_URI_INDEX) && cursor.getString(CALL_LOG_THUMBNAIL_URI_INDEX) == null ) {
            ImageView iv = (ImageView)view;
            iv.setImageDrawable(getResources().getDrawable(R.drawable.empty_contacts));
            handled = true;
        }
        else  if ((index == CALL_LOG_NAME_INDEX) && cursor.getString(CALL_LOG_NAME_INDEX) == null ) {
            TextView tv = (TextView)view;
            tv.setText(cursor.getString(CALL_LOG_NUMBER_INDEX));
            handled = true;
        }
        else if ((index == CALL_LOG_NUMBER_INDEX) && cursor.getString(CALL_LOG_NAME_INDEX) == null ) {
            view.setVisibility(View.GONE);
            handled = true;
        }
        else if (index == CALL_LOG_NUMBER_INDEX) {
            view.setVisibility(View.VISIBLE);
        }
        else if(index == CALL_LOG_CALL_TYPE_INDEX)
        {
            if(cursor.getInt(CALL_LOG_CALL_TYPE_INDEX) == 0)
            {
                ImageView iv = (ImageView)view;
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_call_outgoing_holo_dark));
            }

            if(cursor.getInt(CALL_LOG_CALL_TYPE_INDEX) == 1)
            {
                ImageView iv = (ImageView)view;
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_call_incoming_holo_dark));
            }

            if(cursor.getInt(CALL_LOG_CALL_TYPE_INDEX) == 2)
            {
                ImageView iv = (ImageView)view;
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_call_missed_holo_dark));
            }

            if(cursor.getInt(CALL_LOG_CALL_TYPE_INDEX) == 3)
            {
                ImageView iv = (ImageView)view;
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_call_holo_disconnected_dark));
            }
            handled = true;
        }
        else if(index == CALL_LOG_DURATION_INDEX && cursor.getInt(CALL_LOG_CALL_TYPE_INDEX) == 2)
        {
            TextView tv = (TextView)view;
            tv.setText(" ");
            handled = true;
        }
        else if(index == CALL_LOG_DATE_TIME_INDEX){

            // A stored "yyyy-MM-dd HH:mm:ss" value is shown as abbreviated month, day, year and
            // 12-hour time with AM/PM. If parsing fails, handled is still true, so the view is
            // left as it is rather than filled with the raw string.
            try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date date = sdf.parse(cursor.getString(CALL_LOG_DATE_TIME_INDEX));
            SimpleDateFormat destDateFormat = new SimpleDateFormat("MMM dd yyyy, hh:mm:ss a", Locale.getDefault());
            TextView tv = (TextView)view;
                tv.setText(destDateFormat.format(date));
                handled = true;
            }catch (Exception e){Log.d("ng",e.toString());
                handled = true;
            }
        }

        return handled;
    }

    /**
     * Fails fast with a readable message when the host does not implement the listener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mCallRequestListener = (OnCallRequestListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnCallRequestListener");
        }

    }

    /**
     * Each call starts a new background query; its results reach the list only in onPostExecute.
     */
    public void queryDB() {
        new DBQuery(CallLogsFragment.this).execute();
    }

    class DBQuery extends AsyncTask<Void, Void, Void> {
        /**
         * The fragment is used as the view binder and as both click listeners of the list.
         */
        CallLogsFragment mCallLogsFragmentClass;
        DBQuery(CallLogsFragment pCallLogsFragment){
            mCallLogsFragmentClass = pCallLogsFragment;
        }
        @Override
        protected Void doInBackground(Void... params) {
            // initilaizing the dialer db once; its database stays open for every later refresh
            if (mDbHelper == null)
                mDbHelper = new DialerDbHelper(getActivity());
            // reference to the call logs database
            db = mDbHelper.getReadableDatabase();
            // creating the new call logs database cursor
            String sortOrder = "date_time DESC";

            // Rows are sorted by the date text, and "yyyy-MM-dd HH:mm:ss" sorts in time order, so
            // the newest call comes first. The header loop depends on this order to label the
            // first row of each range.
            mCallLogsCursor = db.query("call_logs", PROJECTION, null, null, null, null, sortOrder);

            return null;
        }

        //working of First time header list
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The screen has gone while the query ran: nothing is left to show the rows.
            if (getActivity() == null) {
                // No adapter will take ownership of this cursor, so it is closed here.
                mCallLogsCursor.close();
                return;
            }
            // the cursor of the previous refresh, closed once the list shows the new one
            SimpleCursorAdapter previous = mCursorAdapter;
            // reference to the call log list view
            mCallLogList = (ListView)getActivity().findViewById(R.id.call_log_list);
            // setting the cursor adapter to get call logs
            mCursorAdapter = new SimpleCursorAdapter(getActivity(),
                    R.layout.call_log_list_item,
                    mCallLogsCursor,
                    FROM_COLUMNS ,
                    TO_IDS,
                    0) {
                // The background is set on every call because recycled rows may carry the other
                // state. The header text view is shown only when headerList has text for this
                // position. Any failure here is only logged, and the row is still returned.
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View row = super.getView(position, convertView, parent);
                    if(mCallLogList.isItemChecked(position)) {
                        row.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.contact_item_selected));
                    } else {
                        row.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.contact_item_background));
                    }
                    try {
                        TextView t = (TextView) row.findViewById(R.id.call_log_header);
                        if(!TextUtils.isEmpty(headerList[position])){
                            t.setVisibility(View.VISIBLE);
                            t.setText(headerList[position]);
                        }
                        else {
                            t.setVisibility(View.GONE);
                        }
                    } catch(Exception e){Log.e("ng",e.getStackTrace().toString());}

                    return row;
                }
            };
            //set header
            try {

                // Dates are parsed at day precision, so each stored date counts from midnight.
                // Example: a call from yesterday evening, viewed at 09:00 today, gives a
                // difference of 33 hours, which truncates to 1 day and yields "Yesterday". A call
                // from today gives less than 24 hours, so 0 and "Today". Each flag lets only the
                // first row of its range get the label. Rows 30 or more days old, or dated after
                // now, get no header.
                SimpleDateFormat  sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                Date currentDate = new Date();
                // Moving before the first row lets moveToNext visit row 0 as well.
                mCallLogsCursor.moveToPosition(-1);
                boolean flag1 = false , flag2 = false ,flag3 = false,flag4 = false;
                headerList = new String[mCallLogsCursor.getCount()];
                while(mCallLogsCursor.moveToNext()) {
                    Date oldDate = sdf.parse(mCallLogsCursor.getString(CALL_LOG_DATE_TIME_INDEX));
                    long diff = currentDate.getTime() - oldDate.getTime();
                    long days = TimeUnit.DAYS.convert(diff,TimeUnit.MILLISECONDS);
                    if(!flag1 && days == 0){
                        headerList[mCallLogsCursor.getPosition()] = "Today";
                        flag1 = true;
                    }else if(!flag2 && days == 1){
                        headerList[mCallLogsCursor.getPosition()] = "Yesterday";
                        flag2 = true;
                    }else if(!flag3 && days > 1 && days <= 7){
                        headerList[mCallLogsCursor.getPosition()] = "Last Week";
                        flag3 = true;
                    }else if(!flag4 && days > 7 && days < 30){
                        headerList[mCallLogsCursor.getPosition()] = "Last Month";
                        flag4 = true;
                    }
                }
                // Puts the cursor back on the first row after the scan.
                mCallLogsCursor.moveToFirst();



                // updating the list view with a new call logs cursor adapter
                mCursorAdapter.setViewBinder(mCallLogsFragmentClass);
                // Multiple choice lets the list track several checked rows, which the action mode,
                // getView and the delete step read.
                mCallLogList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                mCallLogList.setAdapter(mCursorAdapter);

                // setting the list's item click listener
                mCallLogList.setOnItemClickListener(mCallLogsFragmentClass);
                mCallLogList.setOnItemLongClickListener(mCallLogsFragmentClass);
                // The old cursor is closed only after the list has switched to the new adapter, so
                // no visible row still reads from it.
                if (previous != null)
                    previous.getCursor().close();



            } catch (Exception e) {
                // A failure anywhere in this block, such as a date that won't parse, is only
                // logged, and the steps after it in the block do not run.
                Log.e("ng",e.getStackTrace().toString());
            }


        }
    }


    /**
     * Drives the contextual action bar opened by a long press or select-all, with delete and
     * select-all items.
     */
    private final class ModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.contextual_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears every check when the bar closes, however it was closed.
            for(int i=0; i<mCallLogList.getAdapter().getCount(); i++) {
                mCallLogList.setItemChecked(i, false);
            }
            // Resets mMode only if the mode being destroyed is still the current one.
            if(mode == mMode)
                mMode = null;
        }

        /**
         * Delete opens a Yes/No dialog, and Yes removes each checked row by _id, re-queries,
         * closes the bar and shows a toast. With 1 row selected the texts read "Delete 1 record?"
         * and "1 record deleted"; with 3 they read "records". Because the test is length<2, zero
         * uses the singular form. Returns true only for the two known items.
         */
        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            boolean onActionItemClicked = false;

            if (item.getItemId() == R.id.cab_action_delete) {
                // Delete item
                final long[] selected = mCallLogList.getCheckedItemIds();
                // The ids and their count are captured when the item is clicked, so the dialog
                // acts on that selection.
                final int length = selected.length;
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which){
                            case DialogInterface.BUTTON_POSITIVE:
                                if(selected.length > 0 ) {
                                    for(long i : selected) {
                                        String selection = "_id LIKE ?";
                                        String[] selectionArgs = { String.valueOf(i)} ;
                                        // db is the database opened by the last DBQuery, so a
                                        // query must have completed before a delete. Each id is
                                        // removed by its own statement.
                                        db.delete("call_logs", selection, selectionArgs);
                                    }
                                }
                                // Re-querying rebuilds the adapter, headers and checked-state
                                // display from the table as it now stands.
                                queryDB();
                                String toastDisplay = null;
                                if(length<2) {
                                    toastDisplay = length + " record deleted";
                                } else {

                                    toastDisplay = length + " records deleted";
                                }
                                // Finishing the mode runs onDestroyActionMode, which clears all
                                // checks.
                                mode.finish();
                                Toast.makeText(getActivity().getApplicationContext(), toastDisplay, Toast.LENGTH_SHORT).show();
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };

                String confirmationText = null;
                if(length<2) {
                    confirmationText = "Delete " + length + " record?";
                } else {
                    confirmationText = "Delete " + length + " records?";
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(confirmationText).setPositiveButton("Yes", dialogClickListener)
                        .setNegativeButton("No", dialogClickListener).setTitle("Delete?").setIcon(R.drawable.ic_menu_delete).show();
                onActionItemClicked = true;
            }
            else if (item.getItemId() == R.id.cab_action_select_all) {
                // Select All
                item.setChecked(!item.isChecked());
                // The item's checked state toggles. When checked, every row is checked, the icon
                // shows a ticked box and a mode is started if none is open. When unchecked, every
                // row is cleared and the open mode is finished.
                boolean flag = false;
                if(item.isChecked()) {
                    item.setIcon(getResources().getDrawable(R.drawable.checked_checkbox));
                    for(int i=0; i<mCallLogList.getAdapter().getCount(); i++) {
                        mCallLogList.setItemChecked(i, true);
                    }
                    flag = true;
                } else {
                    item.setIcon(getResources().getDrawable(R.drawable.unchecked_checkbox));
                    for(int i=0; i<mCallLogList.getAdapter().getCount(); i++) {
                        mCallLogList.setItemChecked(i, false);
                    }
                    flag = false;
                }
                if(flag) {
                    if(mMode == null) {
                        mMode = ((ActionBarActivity)getActivity()).startSupportActionMode(new ModeCallback());
                    }
                } else {
                    if(mMode!=null)
                        mMode.finish();

                }
                onActionItemClicked = true;
            }
            return onActionItemClicked;
        }
    }

    /**
     * Enabling the options menu makes the framework call onCreateOptionsMenu for this fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Each time the options menu is built, the main activity is asked to show the registration
        // status.
        MainActivity.setRegistrationStatusVisible();

        super.onCreateOptionsMenu(menu, inflater);
    }
}
