/*
 * Shows the current user's readings in a list inside a tab group and lets the user view, add, edit
 * or delete them. The list is rebuilt from the local SQLite store on every resume and after each
 * synchronization update. That rebuild uses the account found by email and the user id kept in the
 * "CurrentUser" preferences. Tapping a row formats the reading into an array of strings and opens
 * a view screen as a child of the parent tab group. A horizontal fling over a row opens a dialog
 * to edit or delete that reading, and deleting reloads the readings into the existing adapter.
 */
package com.veldenia.activity.tab;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.veldenia.Object.LoginAccount;
import com.veldenia.Object.Reading;
import com.veldenia.Object.User;
import com.veldenia.R;
import com.veldenia.activity.BaseActivityWithSynchronizeData;
import com.veldenia.activity.record.AddRecord;
import com.veldenia.activity.record.EditRecord;
import com.veldenia.activity.record.SendEmail;
import com.veldenia.activity.record.ViewRecord;
import com.veldenia.common.MyDialog;
import com.veldenia.common.MyNetworkHelper;
import com.veldenia.common.Utils;
import com.veldenia.db.DataStoreHelper;
import com.veldenia.view.RecordArrayAdapter;
import com.j256.ormlite.support.ConnectionSource;
import com.cydenex.datastore.sqlite.SqliteStore;

import java.text.SimpleDateFormat;
import java.util.List;

public class TabReadings extends BaseActivityWithSynchronizeData implements View.OnClickListener {

    /**
     * Fling thresholds: horizontal speed must exceed SWIPE_THRESHOLD_VELOCITY in the
     * pixels-per-second units GestureDetector reports, horizontal travel must exceed
     * SWIPE_MINIMUM_DISTANCE pixels, and vertical drift above SWIPE_MAXIMUM_OFF_PATH pixels
     * cancels the gesture.
     */
    private static final int SWIPE_THRESHOLD_VELOCITY = 100;
    private static final int SWIPE_MAXIMUM_OFF_PATH = 250;
    private static final int SWIPE_MINIMUM_DISTANCE = 150;
    RecordArrayAdapter adapter;
    GestureDetector gestureDetector;
    View.OnTouchListener gestureListener;

    float historicX = Float.NaN, historicY = Float.NaN;

    ListView listView;
    /**
     * Option picked in the action dialog, kept in a field because the anonymous dialog listeners
     * cannot assign a captured local variable.
     */
    private int choice;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.readings);
        findViewById(R.id.period).setOnClickListener(this);
        findViewById(R.id.add).setOnClickListener(this);


        listView = (ListView) findViewById(R.id.list);
        ((TextView) findViewById(R.id.title)).setSelected(true);

        // Every touch on the list is passed to the detector, and its return value decides whether
        // the list still handles the event itself.
        gestureDetector = new GestureDetector(new MyGestureDetector());
        gestureListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };
        listView.setOnTouchListener(gestureListener);


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                try {
                    Reading reading = (Reading) listView.getItemAtPosition(pos);
                    // The weight is rounded with the flag chosen by the part below the tenths
                    // digit: 70.345 gives 70345 % 100 = 45, under 50, so false is passed; 70.36
                    // gives 60, so true is passed. A null weight stays null.
                    String weight = null == reading.getWeight() ? null
                            : (reading.getWeight() * 1000.0f) % 100.0f < 50f ? Utils.getRoundedValue(reading.getWeight(), false).toString() : Utils.getRoundedValue(reading.getWeight(), true).toString();
                    String bodyFat = Utils.convertToString(reading.getBodyFat());
                    String bodyWatter = Utils.convertToString(reading.getTBW());
                    String bmi = Utils.convertToString(reading.getBMI());
                    String musclemass = Utils.convertToString(reading.getMuscle());
                    String bonemass = Utils.convertToString(reading.getBone());

                    String time = "";
                    // A missing or zero measuring time leaves the time as an empty string rather
                    // than formatting the epoch.
                    if (null != reading.getMeasuringTime() && reading.getMeasuringTime() != 0) {
                        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy hh:mm aa");
                        time = sdf.format(reading.getMeasuringTime());
                    }
                    String Cond = Utils.getBMICategory(TabReadings.this, reading.getBMI());
                    String Note = reading.getOptionalNote();

                    // The view screen gets these values by position only, so their order in this
                    // array is the contract with it; null entries such as a missing weight are
                    // passed as they are.
                    String[] entryArray = {weight, bodyFat, bodyWatter, bmi, musclemass, bonemass, time, Cond, Note};

                    // The view screen is started as a child of the tab group parent so it stays
                    // inside the current tab; any other parent type makes the cast throw, and the
                    // catch shows the error dialog.
                    Intent myIntent = new Intent(TabReadings.this.getParent(), ViewRecord.class);
                    myIntent.putExtra("UserRecord", entryArray);
                    myIntent.putExtra("Mode", "View");
                    ((TabGroupActivity) (TabReadings.this.getParent())).startChildActivity("ViewRecord", myIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                    MyDialog.dialog(TabReadings.this, getString(R.string.attention), getString(R.string.proceed_error));
                }
            }
        });
    }

    public void onClick(View view) {
        if (view.getId() == R.id.period) {
            // The period screen also opens inside the tab group, under the id "Period".
            Intent myIntent = new Intent(TabReadings.this.getParent(), SendEmail.class);
            ((TabGroupActivity) (TabReadings.this.getParent())).startChildActivity("Period", myIntent);
        }
        if (view.getId() == R.id.add) {
            // Adding opens a separate activity with request code 0; the list is rebuilt by
            // onResume when this screen comes back.
            Intent myIntent = new Intent(view.getContext(), AddRecord.class);
            startActivityForResult(myIntent, 0);
        }
    }

    public void onStop() {
        super.onStop();
        SharedPreferences settings = getSharedPreferences("CurrentUser", Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = settings.edit();
        preferencesEditor.putBoolean("showofflinemessage", true);
        preferencesEditor.commit();
    }

    public void onRestart() {
        super.onRestart();
        MyNetworkHelper.checkNetwork(this);
    }

    public void onResume() {
        super.onResume();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The activity sits two levels deep: its parent hosts the child screens and the
        // grandparent is the TabActivity whose tab bar is made visible again on every resume.
        TabActivity parentActivity = (TabActivity) this.getParent().getParent();
        View tabWidget = parentActivity.getTabHost().getTabWidget();
        tabWidget.setVisibility(View.VISIBLE);
        setListView();
    }


    private void setListView() {
        SharedPreferences currentUser = getSharedPreferences("CurrentUser", Context.MODE_PRIVATE);
        // The user id defaults to 0 when none is saved, which selects readings whose UserId is
        // "0".
        int currentuserid = currentUser.getInt("UserID", 0);
        String savedEmail = Utils.getAccountEmail(this);
        try {
            SqliteStore store = DataStoreHelper.getInstance(this).getSqliteStore(savedEmail);
            ConnectionSource connectionSource = store.getHelper().getConnectionSource();
            LoginAccount loginAccount = LoginAccount.getAccountWithEmail(connectionSource, savedEmail);
            List<User> users = User.getUsersWithAccountId(connectionSource, loginAccount.getId());
            // Readings are filtered by the saved user id, not by the account, and ordered by
            // MeasuringTime with false passed for the direction.
            List<Reading> readings = Reading.getReadingByFieldAndOrder(connectionSource, "UserId", String.valueOf(currentuserid), "MeasuringTime", false);
            // The list is hidden when the account has no users, even if readings were found.
            if (users.isEmpty()) {
                listView.setVisibility(View.GONE);
            } else {
                listView.setVisibility(View.VISIBLE);
            }
            // A new adapter replaces the old one on each call; a null result keeps the previous
            // adapter.
            if (readings != null) {
                adapter = new RecordArrayAdapter(this, readings);
                listView.setAdapter(adapter);
            }
        } catch (Exception e) {
            // Any failure, including a login account that cannot be found, is only logged and
            // leaves the list as it was.
            e.printStackTrace();
        }
    }

    /**
     * Turns a horizontal fling in either direction into the action dialog for the row where the
     * fling began. For example, a fling from (300,200) to (100,230) at -800 px/s drifts 30
     * vertically, travels 200 horizontally and is fast enough, so it opens the dialog for the row
     * under (300,200).
     */
    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = true;
            try {

                // Vertical drift is checked first: a fling moving more than 250 pixels up or down
                // returns false whatever its horizontal movement.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAXIMUM_OFF_PATH) {
                    result = false;
                } else if ((e1.getX() - e2.getX()) > SWIPE_MINIMUM_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    // right to left swipe
                    createDialog(listView.pointToPosition((int) e1.getX(), (int) e1.getY()));
                } else if ((e2.getX() - e1.getX()) > SWIPE_MINIMUM_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    // left to right swipe
                    createDialog(listView.pointToPosition((int) e1.getX(), (int) e1.getY()));
                }
            } catch (Exception e) {
            }
            // True is returned for every fling except one that drifted too far vertically,
            // including flings too short or slow to open the dialog and ones that threw.
            return result;
        }
    }


    private void createDialog(int position) {
        // Resetting choice matches the preselected option 0, so pressing OK without touching the
        // list edits the reading.
        choice = 0;
        final Reading reading = (Reading) listView.getItemAtPosition(position);
        // A fling that starts below the last row has no reading to act on.
        if (reading == null) {
            return;
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(getParent());
        dialog.setTitle(getString(R.string.select_action)).setIcon(android.R.drawable.ic_dialog_info);

        String[] options = {getString(R.string.edit_record_title), getString(R.string.delete_record)};

        dialog.setSingleChoiceItems(options, 0, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int item) {
                choice = item;
            }
        });
        dialog.setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // The reading is captured when the dialog opens, so OK acts on the row that was flung.
        dialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                switch (choice) {
                    case 0:

                        // Editing passes only the reading id with request code 0, the same as
                        // adding; the list is rebuilt on resume.
                        Intent intent = new Intent(getParent(), EditRecord.class);
                        intent.putExtra("UserRecordNum", reading.getId());
                        startActivityForResult(new Intent(intent), 0);
                        break;
                    case 1:
                        SharedPreferences currentUser = getSharedPreferences("CurrentUser", Context.MODE_PRIVATE);
                        int currentuserid = currentUser.getInt("UserID", 0);
                        try {

                            // Deletion and reload run on the main thread inside the click handler.
                            SqliteStore store = DataStoreHelper.getInstance(TabReadings.this).getSqliteStore();
                            Reading.deleteReadingById(TabReadings.this, reading.getId(), store.getHelper().getConnectionSource());

                            // After deleting, readings are reloaded for the saved user id with the
                            // same ordering as setListView.
                            List<Reading> readings = Reading.getReadingByFieldAndOrder(store.getHelper().getConnectionSource(), "UserId", String.valueOf(currentuserid), "MeasuringTime", false);
                            if (readings != null) {

                                // An existing adapter is refilled in place; a new one is made only
                                // when the list has none yet.
                                if (listView.getAdapter() == null) {
                                    RecordArrayAdapter adapter = new RecordArrayAdapter(TabReadings.this, readings);
                                    listView.setAdapter(adapter);
                                } else {
                                    ((RecordArrayAdapter) listView.getAdapter()).refill(readings);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            MyDialog.dialog(TabReadings.this, getString(R.string.attention), getString(R.string.proceed_error));
                        }
                        break;
                }
                dialog.dismiss();
            }

        }).show();
    }

    /**
     * Each completed synchronization rebuilds the list from the local store.
     */
    protected void onUpdated() {
        setListView();
    }
}
