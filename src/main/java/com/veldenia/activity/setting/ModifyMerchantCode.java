/*
 * Lets the user change the merchant link stored on their account, first on the remote REST store
 * and then in the local SQLite copy of the login account. Pressing done with a network reads the
 * text field on a worker thread and sends it to the remote "ba_accounts" record keyed by the
 * account email. On success, the value the server returns is written into the local login account
 * row before the screen closes. The text field is filled from the local row, either on resume when
 * no network is present or after each synchronization callback. A progress dialog built against
 * the parent activity blocks input while either path runs.
 */
package com.veldenia.activity.setting;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.veldenia.Controller.DataSyncManager;
import com.veldenia.Controller.OnUpdateListener;
import com.veldenia.Object.LoginAccount;
import com.veldenia.R;
import com.veldenia.activity.BaseActivityWithSynchronizeData;
import com.veldenia.common.MyDialog;
import com.veldenia.common.MyNetworkHelper;
import com.veldenia.common.Utils;
import com.veldenia.db.BASqliteStoreHelper;
import com.veldenia.db.DataStoreHelper;
import com.cydenex.datastore.DataElement;
import com.cydenex.datastore.callback.StoreCallback;
import com.cydenex.datastore.exception.DatastoreException;
import com.cydenex.datastore.rest.JsonObjectElement;
import com.cydenex.datastore.rest.RestStore;
import com.cydenex.datastore.schema.Query;
import com.cydenex.datastore.sqlite.SqliteStore;

import java.sql.SQLException;

public class ModifyMerchantCode extends BaseActivityWithSynchronizeData implements View.OnClickListener, OnUpdateListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modify_merchant_code);
        // Tapping the view with id user only closes the screen; done starts the save in onClick.
        findViewById(R.id.user).setOnClickListener(this);
        findViewById(R.id.done).setOnClickListener(this);
        ((TextView) findViewById(R.id.title)).setSelected(true);

    }

    public void onStop() {
        super.onStop();
        // commit writes the flag synchronously, so it is stored before onStop returns and before
        // the activity can be killed.
        SharedPreferences settings = getSharedPreferences("CurrentUser", Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = settings.edit();
        preferencesEditor.putBoolean("showofflinemessage", true);
        preferencesEditor.commit();
    }

    public void onRestart() {
        super.onRestart();
        // Returning to a stopped screen runs the shared network check again.
        MyNetworkHelper.checkNetwork(this);
    }

    public void onResume() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onResume();
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = null;
        if (conMgr != null) {
            activeNetwork = conMgr.getActiveNetworkInfo();
        }
        // Offline, the text field is filled straight from the local login account; with a network
        // nothing is loaded here and the field is filled only when onPostUpdate runs.
        if (activeNetwork == null) {
            getMerchantLinkFromDb();
        }

    }

    public void onClick(View view) {
        if (view.getId() == R.id.user) {
            ModifyMerchantCode.this.finish();
        }
        if (view.getId() == R.id.done) {
            ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = null;
            if (conMgr != null) {
                activeNetwork = conMgr.getActiveNetworkInfo();
            }
            // No active network means the remote update cannot be tried, so only a dialog is shown
            // and nothing is written locally either.
            if (activeNetwork == null) {
                MyDialog.dialog(getParent(), null, getString(R.string.offline_connection));
            } else {
                // A local dialog captured by the callbacks below, separate from the progressDialog
                // field used by the synchronization callbacks; both failure callbacks, the final
                // success and the catch below dismiss it.
                final ProgressDialog progressDialog = new ProgressDialog(getParent());
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.please_wait));
                progressDialog.show();
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // The field is read inside the worker, so the value sent is whatever
                            // it held when the thread started running.
                            EditText merchantCode = (EditText) findViewById(R.id.merc_code);
                            final String merchantCodeString = merchantCode.getText().toString();
                            final String userEmail = Utils.getAccountEmail(ModifyMerchantCode.this);
                            RestStore restStore = DataStoreHelper.getInstance(ModifyMerchantCode.this).getRestStore();
                            final SqliteStore store = DataStoreHelper.getInstance(ModifyMerchantCode.this).getSqliteStore();
                            JsonObjectElement object = new JsonObjectElement();
                            object.set("merchant_link", merchantCodeString);
                            // The remote record is addressed by the account email and receives
                            // only the merchant_link field; the local row is written only after
                            // this call succeeds, so a remote failure leaves the local copy
                            // unchanged.
                            restStore.updateElement(userEmail, object, "ba_accounts", new StoreCallback() {

                                @Override
                                public void success(DataElement element, String message) {
                                    LoginAccount loginAccount = null;
                                    try {
                                        // The local login account is looked up by the same email
                                        // to get the row id the local update needs.
                                        loginAccount = LoginAccount.getAccountWithEmail(store.getHelper().getConnectionSource(), userEmail);
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                    }
                                    JsonObjectElement object = new JsonObjectElement();
                                    // The value written locally is taken from the server's
                                    // response element, not from the typed text, so the local copy
                                    // mirrors what the remote store returned.
                                    object.set("merchant_link", element.asObjectElement().get("merchant_link").valueAsString());
                                    // Closing the screen waits for this local write; a local
                                    // failure keeps the screen open with the toast even though the
                                    // remote update already succeeded.
                                    store.updateElement(loginAccount.getId(), object, BASqliteStoreHelper.SCHEMA_LOGIN_ACCOUNT, new StoreCallback() {

                                        @Override
                                        public void failure(DatastoreException exception, String message) {
                                            // Store callbacks may arrive off the main thread, so
                                            // dialog and toast work is posted through
                                            // runOnUiThread.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    progressDialog.dismiss();
                                                    Toast.makeText(getParent(), R.string.modify_merc_code_failed, Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }

                                        @Override
                                        public void success(DataElement element, String message) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    progressDialog.dismiss();
                                                    ModifyMerchantCode.this.finish();
                                                }
                                            });
                                        }
                                    });
                                }

                                @Override
                                public void failure(DatastoreException exception, String message) {
                                    runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            progressDialog.dismiss();
                                            Toast.makeText(getParent(), R.string.modify_merc_code_failed, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            });
                        } catch (Exception e) {
                            // An exception while building or sending the request only clears the
                            // dialog; no message is shown to the user.
                            e.printStackTrace();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                }
                            });
                        }
                    }
                }).start();
            }
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.modify_merchant_code, menu);
        return true;
    }

    /**
     * Nothing is done here; the field is refreshed in onPostUpdate instead.
     */
    @Override
    protected void onUpdated() {
    }

    /**
     * Dialog for synchronization, kept in a field so onPostUpdate can dismiss the one onPreUpdate
     * created.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onPreUpdate() {
        // A new dialog is made only when none is showing, so repeated pre-update calls do not
        // stack dialogs.
        if (null == progressDialog || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(getParent());
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    @Override
    public void onPostUpdate(DataSyncManager.Mode mode) {
        // Posted to the UI thread because the reload touches the text field; the field is refilled
        // before the dialog is dismissed.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getMerchantLinkFromDb();
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Queries the local store for login accounts whose email equals the signed-in account's and
     * copies the first match's merchant_link into the text field.
     */
    private void getMerchantLinkFromDb() {
        String userEmail = Utils.getAccountEmail(this);
        SqliteStore store = DataStoreHelper.getInstance(this).getSqliteStore(userEmail);
        store.performQuery(new Query().fieldIsEqualTo("email", userEmail), BASqliteStoreHelper.SCHEMA_LOGIN_ACCOUNT, new StoreCallback() {
            @Override
            public void success(DataElement element, String message) {
                // An empty or non-array result leaves the field as it is.
                if(null == element || !element.isArray() || !(element.asArrayElement().size() > 0)) {
                    return;
                }
                // Only the first match is used if several rows share the email.
                DataElement account = element.asArrayElement().get(0);
                if (null == account || !account.isObject()) {
                    return;
                }
                DataElement e = account.asObjectElement().get("merchant_link");
                // A missing or null merchant_link leaves whatever the field already holds
                // untouched.
                if (null == e || e.isNull()) {
                    return;
                }
                EditText merchantCode = (EditText) findViewById(R.id.merc_code);
                merchantCode.setText(e.valueAsString());
            }

            // A failed query is ignored and the field keeps its current text.
            @Override
            public void failure(DatastoreException exception, String message) {
            }
        });
    }

}
