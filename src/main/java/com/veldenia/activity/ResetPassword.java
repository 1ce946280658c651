/*
 * Lets the signed-in account set a new password on the server. The form is checked on the UI
 * thread, and then a worker thread sends a PUT "reset_password" action through the REST store. On
 * success, the new password's hash and the logged-in flag are saved, the account is removed from
 * the offline-created list, and a DataSyncManager is started; its onPostUpdate callback closes the
 * progress dialog and opens Main. The use-temp-password extra decides whether the old password is
 * required and sent.
 */
package com.veldenia.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.veldenia.Controller.DataSyncManager;
import com.veldenia.Controller.OnUpdateListener;
import com.veldenia.R;
import com.veldenia.common.MyDialog;
import com.veldenia.common.MyNetworkHelper;
import com.veldenia.common.Utils;
import com.veldenia.db.DataStoreHelper;
import com.cydenex.datastore.DataElement;
import com.cydenex.datastore.callback.StoreCallback;
import com.cydenex.datastore.exception.DatastoreException;
import com.cydenex.datastore.rest.JsonObjectElement;
import com.cydenex.datastore.rest.RestStore;

import org.jasypt.util.password.BasicPasswordEncryptor;
import org.restlet.data.Method;

public class ResetPassword extends Activity implements View.OnClickListener,
		OnUpdateListener {
	/**
	 * Boolean extra; when it is absent or true, the old-password field is enabled, required and
	 * sent.
	 */
	public final static String KEY_USE_TEMP_PASSWORD = "use-temp-pw";
	private ProgressDialog progressDialog;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_account);
		findViewById(R.id.cancel).setOnClickListener(this);
		findViewById(R.id.confirm).setOnClickListener(this);
		TextView label = (TextView) findViewById(R.id.title);
		label.setSelected(true);
		TextView account = (TextView) findViewById(R.id.user);
		account.setText(Utils.getAccountEmail(this));
		progressDialog = new ProgressDialog(this);

		boolean isUseTempPassword = true;
		if (getIntent() != null)
			isUseTempPassword = getIntent().getBooleanExtra(KEY_USE_TEMP_PASSWORD, true);

		// With the extra set to false, the old-password field is disabled and its text is ignored.
		findViewById(R.id.old_pw).setEnabled(isUseTempPassword);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Each time the screen stops, "showofflinemessage" is set back to true.
		SharedPreferences settings = getSharedPreferences("CurrentUser", MODE_PRIVATE);
		SharedPreferences.Editor preferencesEditor = settings.edit();
		preferencesEditor.putBoolean("showofflinemessage", true);
		preferencesEditor.commit();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// Runs the network check again when the user comes back to this screen.
		MyNetworkHelper.checkNetwork(this);
	}

	@Override
	public void onClick(View view) {
		// Cancel goes back to Login; the switch below has no case for it, so nothing more happens.
		if (view.getId() == R.id.cancel) {
			Intent intent = new Intent(this, Login.class);
			startActivity(intent);
			finish();
		}

		try {
		switch (view.getId()) {
		case R.id.confirm:

			final EditText oldPassword = (EditText) findViewById(R.id.old_pw);
			final EditText newPassword = (EditText) findViewById(R.id.new_pw);
			final EditText confirmPassword = (EditText) findViewById(R.id.confirm_pw);

			final String oldPasswordString = oldPassword.getText().toString();
			final String newPasswordString = newPassword.getText().toString();
			final String confirmPasswordString = confirmPassword.getText()
					.toString();
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = null;

			boolean isUseTempPassword = true;
			if (getIntent() != null)
				isUseTempPassword = getIntent().getBooleanExtra(KEY_USE_TEMP_PASSWORD, true);

			if (cm != null)
				netInfo = cm.getActiveNetworkInfo();

			// Checks run in this order: required fields (old password only when the temp-password
			// extra is true), matching confirmation, then an active network. Only the first
			// failure is shown.
			if ((isUseTempPassword && oldPasswordString.compareTo("") == 0) || newPasswordString.compareTo("") == 0
					|| confirmPasswordString.compareTo("") == 0) {
				MyDialog.dialog(ResetPassword.this,
						getString(R.string.attention),
						getString(R.string.fill_all_field_msg));
			} else if (confirmPasswordString.compareTo(newPasswordString) != 0) {
				MyDialog.dialog(ResetPassword.this,
						getString(R.string.attention),
						getString(R.string.pw_not_match));
			} else if (netInfo == null) {
				MyDialog.dialog(ResetPassword.this,
						getString(R.string.attention),
						getString(R.string.connect_to_internet));
			} else {
				// The dialog cannot be cancelled, so it stays up until onPostUpdate, the failure
				// callback or the exception handler dismisses it.
				progressDialog.setCancelable(false);
				progressDialog.setMessage(getString(R.string.please_wait));
				progressDialog.show();
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							final String userEmail = Utils.getAccountEmail(ResetPassword.this);
							// Body shape: {"new":{"password":…}}, plus "old":{"password":…} when
							// the temp password is in use.
							JsonObjectElement jsonObj = new JsonObjectElement();
							JsonObjectElement newObj = new JsonObjectElement();
							newObj.set("password", newPasswordString);
							jsonObj.set("new", newObj);

							boolean isUseTempPassword = true;
							if (getIntent() != null)
								isUseTempPassword = getIntent().getBooleanExtra(KEY_USE_TEMP_PASSWORD, true);

							if (isUseTempPassword) {
								JsonObjectElement oldObj = new JsonObjectElement();
								oldObj.set("password", oldPasswordString);
								jsonObj.set("old", oldObj);
							}

							RestStore restStore = DataStoreHelper.getInstance(ResetPassword.this).getRestStore();
							// Sends a PUT "reset_password" action on "ba_accounts" for the
							// account's email through the REST store, with the result reported to
							// the callback.
							restStore.performAction(Method.PUT,
									userEmail,
									"ba_accounts",
									"reset_password",
									jsonObj,
									new StoreCallback() {
										@Override
										public void success(DataElement data,
												String resource) {
											SharedPreferences settings = getSharedPreferences(
													"CurrentUser", MODE_PRIVATE);
											SharedPreferences.Editor preferencesEditor = settings
													.edit();
											// Stores a jasypt digest of the new password under the
											// email key, not the plain text, and marks the session
											// as logged in.
											preferencesEditor.putString(
													userEmail, new BasicPasswordEncryptor().encryptPassword(newPasswordString));
											preferencesEditor.putBoolean(
													"Loggedin", true);
											preferencesEditor.commit();
											removeOfflineCreateUser(userEmail);
											runOnUiThread(new Runnable() {

												@Override
												public void run() {
													// Built on the UI thread with this activity as its
													// listener; onPostUpdate, called back later,
													// finishes the flow.
													new DataSyncManager(
															ResetPassword.this,
															userEmail,
															ResetPassword.this);
												}
											});
										}

										@Override
										public void failure(
												DatastoreException exception,
												String resource) {
											// Every server failure is reported as an incorrect old
											// password, whatever its cause.
											runOnUiThread(new Runnable() {

												@Override
												public void run() {
													progressDialog.dismiss();
													MyDialog.dialog(
															ResetPassword.this,
															null,
															getString(R.string.incorrect_old_pw));
												}
											});
										}
									});
						} catch (Exception e) {
							e.printStackTrace();
							// If building or sending the request throws, the dialog is dismissed
							// and no message is shown.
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
			break;
		}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.modify_account, menu);
		return true;
	}

	@Override
	public void onPreUpdate() {
	}

	@Override
	public void onPostUpdate(DataSyncManager.Mode mode) {
		// The dismissal is posted through runOnUiThread, so it runs on the UI thread whichever
		// thread calls back; Main is then started and this screen finishes.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				progressDialog.dismiss();
			}
		});
		Intent intent = new Intent(this, Main.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Deletes every copy of the account from the comma-separated "offline-created-user" list in
	 * the default preferences. Example: "a,b,c" without "b" becomes "a,c".
	 */
	private void removeOfflineCreateUser(String account) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);
		String offlineUsers = pref.getString("offline-created-user", null);
		if (offlineUsers != null) {
			String[] allUser = offlineUsers.split(",");
			String updateString = "";
			for (String oneUser : allUser) {
				if (oneUser.equals(account))
					continue;
				updateString += oneUser + ",";
			}
			// Removes the trailing comma added by the loop; if every entry matched, an empty
			// string is stored rather than removing the key.
			if (updateString.endsWith(","))
				updateString = updateString.substring(0,
						updateString.length() - 1);
			pref.edit().putString("offline-created-user", updateString)
					.commit();
		}
	}
}
