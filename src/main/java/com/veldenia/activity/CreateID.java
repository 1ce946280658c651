/*
 * Registers a new account. The done handler checks the form in a fixed order. When a network is
 * active, createAccount asks the remote ba_accounts store how many records share the email and
 * creates one if there are none. It then keeps the email and merchant code and constructs a
 * DataSyncManager with this activity as listener, after which onPostUpdate finds the local login
 * account for that email and writes the merchant code to it. offlineCreateAccount instead copies
 * the bundled ba.db for the email and inserts a local login account, while the terms and privacy
 * buttons open PDFs from the app folder in OpenFileActivity.
 */
package com.veldenia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.veldenia.Controller.DataSyncManager;
import com.veldenia.Controller.HTTPDownload;
import com.veldenia.Controller.OnUpdateListener;
import com.veldenia.R;
import com.veldenia.common.AppData;
import com.veldenia.common.MyDialog;
import com.veldenia.common.MyNetworkHelper;
import com.veldenia.db.BASqliteStoreHelper;
import com.veldenia.db.DataStoreHelper;
import com.cydenex.android.util.JALog;
import com.cydenex.datastore.DataElement;
import com.cydenex.datastore.callback.StoreCallback;
import com.cydenex.datastore.exception.DatastoreException;
import com.cydenex.datastore.rest.JsonObjectElement;
import com.cydenex.datastore.rest.RestStore;
import com.cydenex.datastore.schema.Query;
import com.cydenex.datastore.sqlite.SqliteStore;

import cx.hell.android.pdfview.OpenFileActivity;

import java.io.File;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CreateID extends Activity implements View.OnClickListener, OnUpdateListener {
    /**
     * Set in the create-success callback just before the DataSyncManager is built and read by
     * onPostUpdate, so that order must hold.
     */
    private String userEmail;
    /**
     * The merchant code as typed; an empty string when the field was left blank.
     */
    private String merchantLink;
    private EditText emailAddress;
    private EditText password;
    private EditText confirmPassword;
    private EditText merchantCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.create_id);
        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.done).setOnClickListener(this);
        findViewById(R.id.terms_of_use).setOnClickListener(this);
        findViewById(R.id.privacy_policy).setOnClickListener(this);
        ((TextView) findViewById(R.id.title)).setSelected(true);

        emailAddress = (EditText) findViewById(R.id.email);
        password = (EditText) findViewById(R.id.pw);
        confirmPassword = (EditText) findViewById(R.id.c_pw);
        merchantCode = (EditText) findViewById(R.id.merc_code);
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onClick (View v) {
        // Both PDF branches build APP_FOLDER plus a file name, e.g. APP_FOLDER +
        // "terms_of_use.pdf", and start OpenFileActivity explicitly with a file Uri and the PDF
        // MIME type; the file must already be in that folder.
        if (v.getId() == R.id.terms_of_use) {
            String pdfFileName = "terms_of_use.pdf";
            File file = new File(AppData.APP_FOLDER + pdfFileName);
            Intent intent = new Intent();
            intent.setDataAndType(Uri.fromFile(file), "application/pdf");

            intent.setClass(CreateID.this, OpenFileActivity.class);
            CreateID.this.startActivity(intent);
        }
        if (v.getId() == R.id.privacy_policy) {
            String pdfFileName = "privacy_policy.pdf";
            File file = new File(AppData.APP_FOLDER + pdfFileName);
            Intent intent = new Intent();
            intent.setDataAndType(Uri.fromFile(file), "application/pdf");

            intent.setClass(CreateID.this, OpenFileActivity.class);
            CreateID.this.startActivity(intent);
        }
        if (v.getId() == R.id.cancel) {
            // Closes the screen without storing anything.
            finish();
        }
        if (v.getId() == R.id.done) {
            String email = emailAddress.getText().toString();
            String passwordString = password.getText().toString();
            String confirmPasswordString = confirmPassword.getText().toString();
            final String merchantCodeString = merchantCode.getText().toString();

            // Stays null when the connectivity service is missing or no network is active; only
            // that null is checked, not whether the network is connected.
            NetworkInfo networkInfo = null;
            final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                networkInfo = connectivityManager.getActiveNetworkInfo();
            }
                    
            if (email.compareTo("") == 0 || passwordString.compareTo("") == 0 || confirmPasswordString.compareTo("") == 0) {
                MyDialog.dialog(this, getString(R.string.attention), getString(R.string.fill_all_field_msg));
            } else if (passwordString.compareTo(confirmPasswordString) != 0) {
                MyDialog.dialog(this, getString(R.string.attention), getString(R.string.pw_not_match));
            } else if (!CreateID.isEmailValid(email)) {
                MyDialog.dialog(this, getString(R.string.attention), getString(R.string.invalid_email_message));
            } else if (networkInfo == null) {
                // onClick runs on the UI thread, so runOnUiThread runs this at once.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MyDialog.dialog(CreateID.this, getString(R.string.reg_fail_title), getString(R.string.offline_connection));
                    }
                });
            } else {
                // The only path from this handler that reaches the remote store.
                createAccount(email, passwordString, merchantCodeString);
            }
        }
    }


    private void offlineCreateAccount(final String email, final String password, final String merchantCode, final boolean isEmailForSignup) {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                AssetManager assets = getAssets();
                try {
                    InputStream is = assets.open("ba.db");
                    boolean isSuccess = HTTPDownload.saveFile(CreateID.this, is, AppData.APP_FOLDER + email + "_ba.db");
                    if (isSuccess) {
                        // Runs only after a successful copy, so the flag passed in is true and the
                        // row stores sign_up_for_email as "true".
                        insertUserAccount(AppData.APP_FOLDER + email + "_ba.db", email, password, merchantCode, isSuccess);
                        final String key = "offline-created-user";
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(CreateID.this);
                        String users = pref.getString(key, null);
                        if (users == null) {
                            users = email;
                        } else {
                            users += "," + email;
                        }
                        // commit blocks until the write is done; this runs on the worker thread,
                        // not the UI thread.
                        pref.edit().putString(key, users).commit();
                    }
                    // Reached whether saveFile returned true or false; only an exception leads to
                    // the failure branch below.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            MyDialog.dialog(CreateID.this, null, getString(R.string.reg_succeed));
                        }
                    });
                } catch (final Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            // Cuts a fixed window from the end of the exception text, from
                            // length-43-email.length() to length-2. For a 60-character message and
                            // a 7-character email, that is characters 10 through 57. A shorter
                            // message is shown from its start.
                            String message = e.toString().substring(Math.max(0, e.toString().length() - 43 - email.length()), e.toString().length() - 2).replace("\\", "");
                            // The full exception is logged under the tag "fail" while the dialog
                            // shows only the cut-down text.
                            Log.e("fail", "" + e);
                            MyDialog.dialog(CreateID.this, getString(R.string.reg_fail_title), message);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Writes one login-account row into the SQLite store the helper keeps for this email, with
     * type "u" and the sign-up flag as the string "true" or "false". The null callback means the
     * outcome is not reported back.
     */
    private void insertUserAccount(String dbPath, String email, String password, String merchantCode, boolean isEmailForSignup) throws SQLException {
        SqliteStore store = DataStoreHelper.getInstance(this).getSqliteStore(email);
        JsonObjectElement account = new JsonObjectElement();
        account.set("merchant_link", merchantCode);
        account.set("email", email);
        account.set("password", password);
        account.set("sign_up_for_email", isEmailForSignup ? "true" : "false");
        account.set("type", "u");
        store.createElement(account, BASqliteStoreHelper.SCHEMA_LOGIN_ACCOUNT, null);
    }

    /**
     * Shows a non-cancelable progress dialog on the UI thread, then runs the remote checks on a
     * new thread; every callback path dismisses the dialog.
     */
    private void createAccount(final String email, final String passwordString,
            final String merchantCode) {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final RestStore restStore = DataStoreHelper.getInstance(CreateID.this).getRestStore();
                    restStore.count(new Query().fieldIsEqualTo("username", email), "ba_accounts", new StoreCallback() {
                        @Override
                        public void success(DataElement e, String resource) {
                            // The email counts as free when the result is null, not a primitive,
                            // or an int of zero or less; a count of 1 goes to the reg_email_exist
                            // branch.
                            if (e == null || !e.isPrimitive() || e.asPrimitiveElement().valueAsInt() <= 0) {
                                // The sign-up checkbox is read when the count comes back, not when
                                // done was pressed.
                                final CheckBox emailCheckBox = (CheckBox) findViewById(R.id.signup_email_checkBox);
                                JsonObjectElement userAccount = new JsonObjectElement();
                                userAccount.set("username", email);
                                userAccount.set("password", passwordString);
                                userAccount.set("type", "u");
                                // versioning 0 and role 2 are fixed for every new account;
                                // sign_up_for_email goes as a boolean here, unlike the string in
                                // the local row.
                                userAccount.set("versioning", 0);
                                userAccount.set("sign_up_for_email", emailCheckBox.isChecked());
                                // The code is never null here since it comes from
                                // getText().toString(), so a blank field means the key is left
                                // out.
                                if (merchantCode != null && merchantCode.compareTo("") != 0) {
                                    userAccount.set("merchant_link", merchantCode);
                                }
                                userAccount.set("role", 2);
                                restStore.createElement(userAccount, "ba_accounts", new StoreCallback() {
                                    @Override
                                    public void success(DataElement e, String resource) {
                                        // Stored before the DataSyncManager is built so
                                        // onPostUpdate can find the account and its merchant code.
                                        userEmail = email;
                                        merchantLink = merchantCode;
                                        // Built with this activity as its OnUpdateListener.
                                        DataSyncManager dataSyncManager = new DataSyncManager(CreateID.this, email, CreateID.this);
                                        progressDialog.dismiss();
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                MyDialog.dialog(CreateID.this, null, getString(R.string.reg_succeed));
                                            }
                                        });
                                    }
                                    @Override
                                    public void failure(final DatastoreException e, String resource) {
                                        final CreateID context = CreateID.this;
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                progressDialog.dismiss();
                                                // Takes the same trailing window of the exception
                                                // text as in offlineCreateAccount.
                                                String message = e.toString().substring(Math.max(0, e.toString().length() - 43 - email.length()), e.toString().length() - 2).replace("\\", "");
                                                Log.e("fail", "" + e);
                                                MyDialog.dialog(context, getString(R.string.reg_fail_title), message);
                                            }
                                        });
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.dismiss();
                                        MyDialog.dialog(CreateID.this, getString(R.string.reg_fail_title), getString(R.string.reg_email_exist));
                                    }
                                });
                            }
                        }
                        @Override
                        public void failure(final DatastoreException e, String resource) {
                            final CreateID context = CreateID.this;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                    // A failed count shows the same "email exists" message as a
                                    // count above zero.
                                    MyDialog.dialog(context, getString(R.string.reg_fail_title), getString(R.string.reg_email_exist));
                                }
                            });
                        }
                    });
                } catch (Exception e) {
                    // Exceptions thrown while getting the store or starting the count are only
                    // printed.
                    e.printStackTrace();
                }
                
            }
        }).start();
    }

    public static boolean isEmailValid(String email) {
        boolean isValid = false;

        String expression = "^[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,4}$";
        CharSequence inputStr = email;

        Pattern pattern = Pattern.compile(expression);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }

    @Override
    public void onResume() {
        // Locks the screen to portrait before the superclass resume runs.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onResume();
    }

    @Override
    public void onStop(){
        super.onStop();
        // Each stop sets showofflinemessage in the private "CurrentUser" preferences, even if it
        // is already true.
        SharedPreferences settings = getSharedPreferences("CurrentUser", MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = settings.edit();
        preferencesEditor.putBoolean("showofflinemessage", true);
        preferencesEditor.commit();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Each return from the stopped state re-checks the network through the helper.
        MyNetworkHelper.checkNetwork(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.create_id, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public void onPreUpdate() {
    }

    /**
     * Queries the local store for login rows whose email is userEmail and takes the first. It
     * reads that row's "username" as an int and writes that id with merchant_link back to the same
     * resource. When nothing matches or username is null, the account is left unchanged.
     */
    @Override
    public void onPostUpdate(DataSyncManager.Mode mode) {
        final SqliteStore store = DataStoreHelper.getInstance(this).getSqliteStore(userEmail);
        store.performQuery(new Query().fieldIsEqualTo("email", userEmail), BASqliteStoreHelper.SCHEMA_LOGIN_ACCOUNT, new StoreCallback() {
            @Override
            public void success(DataElement e, final String resource) {
                if (e != null && e.isArray() && e.asArrayElement().size() > 0) {
                    DataElement account = e.asArrayElement().get(0);
                    if (account != null && !account.isNull()) {
                        DataElement idElement = account.asObjectElement().get("username");
                        if (idElement != null && !idElement.isNull()) {
                            JsonObjectElement accountJsonObject =  new JsonObjectElement();
                            accountJsonObject.set("username", idElement.valueAsInt());
                            accountJsonObject.set("merchant_link", merchantLink);
                            store.updateElement(idElement.valueAsInt(), accountJsonObject, resource, null);
                        }
                    }
                }                
            }
            @Override
            public void failure(DatastoreException ex, String resource) {
                // Query failures are only logged, with the resource as the tag.
                JALog.e(resource, ex.getMessage());
            }
        });
    }
}
