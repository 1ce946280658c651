/*
 * Shows one stored body-measurement reading for editing and writes the edited values back.
 * onCreate takes the record id from the launching intent or from saved state. It then reads that
 * row from the account's SQLite store and copies each non-null column into a nullable field, and
 * onResume turns those fields into list rows. Tapping a row opens an input screen whose request
 * code is the row index, and onActivityResult stores the returned value in the matching field.
 * Save requires a date, then loads the User and Reading, overwrites their values and updates the
 * reading; several handlers also set the showofflinemessage preference.
 */
package com.veldenia.activity.record;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.veldenia.Object.Reading;
import com.veldenia.Object.User;
import com.veldenia.R;
import com.veldenia.activity.input.InputDateTimeActivity;
import com.veldenia.activity.input.InputFloatActivity;
import com.veldenia.activity.input.InputStringActivity;
import com.veldenia.common.MyDialog;
import com.veldenia.common.MyNetworkHelper;
import com.veldenia.common.Utils;
import com.veldenia.db.BASqliteStoreHelper;
import com.veldenia.db.DataStoreHelper;
import com.veldenia.view.EditListAdapter;
import com.cydenex.datastore.DataElement;
import com.cydenex.datastore.callback.StoreCallback;
import com.cydenex.datastore.exception.DatastoreException;
import com.cydenex.datastore.sqlite.SqliteStore;

import java.text.SimpleDateFormat;
import java.util.Date;

public class EditRecord extends Activity implements View.OnClickListener {

    /**
     * These eight constants serve both as list row positions in onResume and as request codes for
     * startActivityForResult, so their values 0 to 7 must match the order of listData there and
     * the cases in onActivityResult.
     */
    public static final int WEIGHT = 0;
    public static final int FAT = 1;
    public static final int TBW = 2;
    public static final int BMI = 3;
    public static final int MUSCLE = 4;
    public static final int BONE = 5;
    public static final int DATE = 6;
    public static final int NOTE = 7;

    /**
     * Replaced by the launching intent's extras on first creation; those extras can be null, which
     * is why onCreate checks before reading them.
     */
    Bundle extras = new Bundle();
    /**
     * Id of the reading being edited, passed to readElement on load and to Reading.getReadingById
     * on save; it stays 0 when neither the intent nor the saved state supplies one.
     */
    int recordId;

    /**
     * Each value field is null until the loaded row or an input screen supplies it; null means
     * "not set" both for display and for the save checks.
     */
    private Float weight;
    private Float fat;
    private Float tbw;
    private Float muscle;
    private Float bmi;
    private Float bone;
    /**
     * Measuring time in milliseconds; onResume treats both null and 0 as "no date" and shows an
     * empty cell.
     */
    private Long date;
    private String note;
    ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null savedInstanceState means a fresh launch, so the id comes from the intent;
        // otherwise it comes from the Integer that onSaveInstanceState stored under the same key.
        if (savedInstanceState == null) {
            extras = getIntent().getExtras();
            if (extras == null) {
                this.recordId = 0;
            } else {
                // getInt returns 0 when the extras bundle lacks the key.
                this.recordId = extras.getInt("UserRecordNum");
            }
        } else {
            if (savedInstanceState
                    .getSerializable("UserRecordNum") != null) {
                this.recordId = (Integer) savedInstanceState
                        .getSerializable("UserRecordNum");
            }
        }
        setContentView(R.layout.edit_record);

        try {

            // The store is chosen by the account email, so the same record id is looked up in that
            // account's database only.
            SqliteStore sqliteStore = DataStoreHelper.getInstance(this)
                    .getSqliteStore(
                            Utils.getAccountEmail(EditRecord.this));
            // The callback copies each column of the reading that is present and not null into its
            // field, leaving the others null. Fields filled here appear in the list only if they
            // are already set when onResume builds the adapter.
            sqliteStore.readElement(this.recordId,
                    BASqliteStoreHelper.SCHEMA_READING, new StoreCallback() {

                        @Override
                        public void success(DataElement dataElement, String name) {
                            if ((dataElement != null)
                                    && (dataElement.isObject())) {
                                DataElement e = dataElement
                                        .asObjectElement().get("weight");

                                if ((e != null) && (!e.isNull())) {
                                    // Weight and bone go through Utils.getConvertedWeight before
                                    // editing; the save path applies Utils.getWeightInDefaultUnit
                                    // to the same two fields. Fat, tbw, bmi and muscle are kept as
                                    // stored.
                                    EditRecord.this.weight = Utils
                                            .getConvertedWeight(
                                                    EditRecord.this,
                                                    e.valueAsFloat());
                                }

                                e = dataElement.asObjectElement().get("fat");
                                if ((e != null) && (!e.isNull())) {
                                    EditRecord.this.fat = e.valueAsFloat();
                                }
                                e = dataElement.asObjectElement().get("tbw");
                                if ((e != null) && (!e.isNull())) {
                                    EditRecord.this.tbw = e.valueAsFloat();
                                }
                                e = dataElement.asObjectElement().get("bmi");
                                if ((e != null) && (!e.isNull())) {
                                    EditRecord.this.bmi = e.valueAsFloat();
                                }
                                e = dataElement.asObjectElement().get("muscle");
                                if ((e != null) && (!e.isNull())) {
                                    EditRecord.this.muscle = e.valueAsFloat();
                                }
                                e = dataElement.asObjectElement().get("bone");
                                if ((e != null) && (!e.isNull())) {
                                    EditRecord.this.bone = Utils
                                            .getConvertedWeight(
                                                    EditRecord.this,
                                                    e.valueAsFloat());
                                }
                                e = dataElement.asObjectElement().get(
                                        "measuring_time");
                                if ((e != null) && (!e.isNull())) {
                                    EditRecord.this.date = e.valueAsLong();
                                }
                                e = dataElement.asObjectElement()
                                        .get("note");
                                if ((e != null) && (!e.isNull())) {
                                    EditRecord.this.note = e.valueAsString();
                                }
                            }
                        }

                        @Override
                        public void failure(DatastoreException ex, String name) {
                        }
                    });

        } catch (Exception e1) {
            e1.printStackTrace();
            MyDialog.dialog(this, getString(R.string.attention),
                    getString(R.string.proceed_error));
        }

        // Set buttons click event handler
        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.save).setOnClickListener(this);

        // Kept in a field because onResume sets a fresh adapter and click listener on it each time
        // the activity resumes.
        listView = (ListView) findViewById(R.id.list);
        TextView title = (TextView) findViewById(R.id.title);
        // Selecting the title is what lets a marquee-ellipsized TextView scroll; whether it
        // scrolls depends on the layout.
        title.setSelected(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_record, menu);
        return true;
    }

    /**
     * Keeps the record id for onCreate, which reads it back after the activity is recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The int is boxed to an Integer here, which onCreate casts back after checking it is not
        // null.
        outState.putSerializable("UserRecordNum", this.recordId);
    }

    @Override
    public void onClick(View v) {

        // Cancel discards all edits, since nothing is written until save, and clears the
        // offline-message flag before finishing.
        if (v.getId() == R.id.cancel) {
            SharedPreferences settings = getSharedPreferences(
                    "CurrentUser", MODE_PRIVATE);
            SharedPreferences.Editor preferencesEditor = settings.edit();
            preferencesEditor.putBoolean("showofflinemessage", false);

            preferencesEditor.commit();
            finish();
        }

        if (v.getId() == R.id.save) {
            SharedPreferences settings = getSharedPreferences(
                    "CurrentUser", MODE_PRIVATE);
            // The owning user is looked up from the "UserID" preference, defaulting to 0 when it
            // was never stored.
            int usernum = settings.getInt("UserID", 0);
            // The first branch fires only when every field is null. Because the date is checked
            // next, any save without a date stops there; for example, setting only weight shows
            // the fill-date message.
            if ((weight == null) && (fat == null) && (tbw == null)
                    && (bmi == null) && (muscle == null) && (bone == null)
                    && (date == null) && (note == null)) {
                MyDialog.dialog(this, getString(R.string.attention),
                        getString(R.string.fill_one_field_msg));
            } else if (date == null) {
                MyDialog.dialog(this, getString(R.string.attention),
                        getString(R.string.fill_date_msg));
            } else {
                try {

                    SqliteStore sqliteStore = DataStoreHelper.getInstance(this)
                            .getSqliteStore(
                                    Utils.getAccountEmail(EditRecord.this));

                    User user = User.getUserWithId(sqliteStore.getHelper()
                            .getConnectionSource(), usernum);

                    // The existing reading is loaded and updated in place rather than created, so
                    // recordId must refer to a stored reading.
                    Reading reading = Reading
                            .getReadingById(sqliteStore.getHelper()
                                    .getConnectionSource(), this.recordId);

                    // Every value is written back, so a field cleared to null in an input screen
                    // is passed to its setter as null.
                    reading.setUser(user);
                    reading.setMeasuringTime(date);

                    // The modified time is the current wall-clock time in milliseconds.
                    reading.setModifiedDate(new Date().getTime());
                    reading.setOptionalNote(note);
                    reading.setWeight(Utils.getWeightInDefaultUnit(this, this.weight));
                    reading.setBodyFat(this.fat);
                    reading.setTBW(this.tbw);
                    reading.setBMI(this.bmi);
                    // The BMI description is recomputed from the edited bmi so both stay
                    // consistent.
                    reading.setBMIDescription(Utils.getBMICategory(this, this.bmi));
                    reading.setMuscle(this.muscle);
                    reading.setBone(Utils.getWeightInDefaultUnit(this, this.bone));

                    // After the update succeeds, the flag is cleared and the screen closes; on
                    // failure the exception is printed, a dialog is shown and the user can retry.
                    Reading.updateReading(
                            this,
                            sqliteStore.getHelper().getConnectionSource(),
                            reading);

                    SharedPreferences.Editor preferencesEditor = settings
                            .edit();
                    preferencesEditor.putBoolean(
                            "showofflinemessage", false);
                    preferencesEditor.commit();
                    finish();
                } catch (Exception e1) {
                    e1.printStackTrace();
                    MyDialog.dialog(this, getString(R.string.attention),
                            getString(R.string.proceed_error));
                }
            }
        }

    }

    @Override
    public void onBackPressed() {
        // finish only requests closing, so writing the preference after it still runs before this
        // method returns.
        finish();
        SharedPreferences settings = getSharedPreferences("CurrentUser", MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = settings.edit();
        preferencesEditor.putBoolean("showofflinemessage", false);

        preferencesEditor.commit();
    }

    @Override
    public void onStop() {
        // Sets the flag to true whenever the activity leaves the screen, for example while an
        // input screen is open. When the activity is finishing, onDestroy runs afterwards and sets
        // it back to false.
        super.onStop();
        SharedPreferences settings = getSharedPreferences("CurrentUser", MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = settings.edit();
        preferencesEditor.putBoolean("showofflinemessage", true);

        preferencesEditor.commit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SharedPreferences settings = getSharedPreferences("CurrentUser", MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = settings.edit();
        preferencesEditor.putBoolean("showofflinemessage", false);

        preferencesEditor.commit();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // onRestart runs when the activity returns from being stopped, such as after an input
        // screen closes, so the network is checked again at that point.
        MyNetworkHelper.checkNetwork(EditRecord.this);
    }

    @Override
    public void onResume() {
        // The orientation is locked to portrait before the activity becomes visible again.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onResume();

        // The order of these labels must follow the WEIGHT to NOTE constants, because onItemClick
        // switches on the row position.
        String[] listData = {
                getResources().getString(R.string.weight),
                getResources().getString(R.string.fat),
                getResources().getString(R.string.tbw),
                getResources().getString(R.string.bmi),
                getResources().getString(R.string.muscle),
                getResources().getString(R.string.bone),
                getResources().getString(R.string.date),
                getResources().getString(R.string.note)};
        String dateFormatted = "";
        // A date of 0 is shown as blank, the same as null. The pattern uses a 12-hour clock with
        // an AM/PM marker, so times after noon keep their hour below 13.
        if ((this.date != null) && this.date != 0) {
            SimpleDateFormat formatter = new SimpleDateFormat(
                    "dd MMM yyyy hh:mm aa");
            dateFormatted = formatter.format(date);
        }
        // Values run in parallel to listData; Utils.convertToString turns each Float into cell
        // text, and the note is passed as stored.
        String[] fieldValue = {Utils.convertToString(weight),
                Utils.convertToString(fat), Utils.convertToString(tbw),
                Utils.convertToString(bmi), Utils.convertToString(muscle),
                Utils.convertToString(bone), dateFormatted, note};

        // The adapter is rebuilt on every resume; onActivityResult runs before onResume when an
        // input screen returns, so the new value is already in its field and shows in the list.
        EditListAdapter adapter = new EditListAdapter(this,
                1, listData, fieldValue);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                Intent intent;
                // Each row opens an input screen with request code equal to its position. Field is
                // the label with a unit suffix: the device weight unit for weight and bone, "%"
                // for fat, tbw and muscle, and bmi_unit for BMI. For example, tapping row 1 labels
                // the screen as the fat string followed by " (%)".
                switch (position) {
                    case WEIGHT:
                        intent = new Intent(getApplicationContext(),
                                InputFloatActivity.class);
                        intent.putExtra("Field", listData[position] + " ("
                                + Utils.getDeviceWeightUnit(EditRecord.this, true) + ")");
                        // Value is sent only when the field is set, converted to a string with +
                        // "", so an unset field opens an empty input.
                        if (weight != null)
                            intent.putExtra("Value", weight + "");
                        intent.putExtra("Type", "weight");
                        startActivityForResult(intent, WEIGHT);
                        break;
                    case FAT:
                        intent = new Intent(getApplicationContext(),
                                InputFloatActivity.class);
                        intent.putExtra("Field", listData[position] + " ("
                                + "%" + ")");
                        if (fat != null)
                            intent.putExtra("Value", fat + "");
                        intent.putExtra("Type", "fat");
                        startActivityForResult(intent, FAT);
                        break;
                    case TBW:
                        intent = new Intent(getApplicationContext(),
                                InputFloatActivity.class);
                        intent.putExtra("Field", listData[position] + " ("
                                + "%" + ")");
                        if (tbw != null)
                            intent.putExtra("Value", tbw + "");
                        intent.putExtra("Type", "tbw");
                        startActivityForResult(intent, TBW);
                        break;
                    case BMI:
                        intent = new Intent(getApplicationContext(),
                                InputFloatActivity.class);
                        intent.putExtra("Field", listData[position] + " ("
                                + getString(R.string.bmi_unit) + ")");
                        if (bmi != null)
                            intent.putExtra("Value", bmi + "");
                        intent.putExtra("Type", "bmi");
                        startActivityForResult(intent, BMI);
                        break;
                    case MUSCLE:
                        intent = new Intent(getApplicationContext(),
                                InputFloatActivity.class);
                        intent.putExtra("Field", listData[position] + " ("
                                + "%" + ")");
                        if (muscle != null)
                            intent.putExtra("Value", muscle + "");
                        intent.putExtra("Type", "muscle");
                        startActivityForResult(intent, MUSCLE);
                        break;
                    case BONE:
                        intent = new Intent(getApplicationContext(),
                                InputFloatActivity.class);
                        intent.putExtra("Field", listData[position] + " ("
                                + Utils.getDeviceWeightUnit(EditRecord.this, true) + ")");
                        if (bone != null)
                            intent.putExtra("Value", bone + "");
                        intent.putExtra("Type", "bone");
                        startActivityForResult(intent, BONE);
                        break;
                    case DATE:
                        intent = new Intent(getApplicationContext(),
                                InputDateTimeActivity.class);
                        intent.putExtra("Field", listData[position]);
                        // The date is sent as a Long that may be null, and the note as a String
                        // that may be null; the input screens receive them unconverted.
                        intent.putExtra("Value", date);
                        startActivityForResult(intent, DATE);
                        break;
                    case NOTE:
                        intent = new Intent(getApplicationContext(),
                                InputStringActivity.class);
                        intent.putExtra("Field", listData[position]);
                        intent.putExtra("Value", note);
                        startActivityForResult(intent, NOTE);
                        break;
                }

            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode is the row position used in onItemClick. Non-OK results, such as a cancelled
        // input, leave the field unchanged.
        switch (requestCode) {
            case WEIGHT:
                if (resultCode == RESULT_OK) {
                    String result = data.getStringExtra("value");

                    // An empty string clears the field to null, which lets the user remove a
                    // value. Any other result, including a missing extra, goes through
                    // Utils.convertToFloat; for example "72.5" is parsed, while "" becomes null.
                    if (result != null && result.compareTo("") == 0) {
                        weight = null;
                    } else {
                        weight = Utils.convertToFloat(result);
                    }

                }
                break;
            case FAT:
                if (resultCode == RESULT_OK) {
                    String result = data.getStringExtra("value");
                    if (result != null && result.compareTo("") == 0) {
                        fat = null;
                    } else {
                        fat = Utils.convertToFloat(result);
                    }
                }
                break;
            case TBW:
                if (resultCode == RESULT_OK) {
                    String result = data.getStringExtra("value");
                    if (result != null && result.compareTo("") == 0) {
                        tbw = null;
                    } else {
                        tbw = Utils.convertToFloat(result);
                    }
                }
                break;
            case BMI:
                if (resultCode == RESULT_OK) {
                    String result = data.getStringExtra("value");

                    if (result != null && result.compareTo("") == 0) {
                        bmi = null;
                    } else {
                        bmi = Utils.convertToFloat(result);
                    }
                }
                break;
            case MUSCLE:
                if (resultCode == RESULT_OK) {
                    String result = data.getStringExtra("value");

                    if (result != null && result.compareTo("") == 0) {
                        muscle = null;
                    } else {
                        muscle = Utils.convertToFloat(result);
                    }
                }
                break;
            case BONE:
                if (resultCode == RESULT_OK) {
                    String result = data.getStringExtra("value");
                    if (result != null && result.compareTo("") == 0) {
                        bone = null;
                    } else {
                        bone = Utils.convertToFloat(result);
                    }
                }
                break;
            case DATE:
                if (resultCode == RESULT_OK) {
                    // A missing extra gives 0, which onResume displays as an empty date but which
                    // is not null for the save checks.
                    date = data.getLongExtra("value", 0);
                }
                break;
            case NOTE:
                if (resultCode == RESULT_OK) {
                    // The note is stored exactly as returned, so an empty string stays empty
                    // rather than becoming null.
                    note = data.getStringExtra("value");
                }
                break;
        }
    }

}
