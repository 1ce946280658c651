/*
 * Drives the sign-in screen. It fetches endpoint configuration, resumes a saved session after a
 * one-second splash, and signs a user in either online through the REST store or offline against a
 * per-user database file. Online sign-in stores the email, a salted password digest and the id
 * token in the "CurrentUser" preferences, then asks the server for the account status to choose
 * among a sync, a password reset or uploading a locally created account. Syncs are started with
 * this activity as the OnUpdateListener, and the offline path calls onPostUpdate directly;
 * onPostUpdate checks the typed password against the stored digest before opening Main. The
 * progressDialog field is shared and shown or dismissed across these asynchronous callbacks.
 */
package com.veldenia.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.veldenia.Controller.ConfigurationManager;
import com.veldenia.Controller.DataSyncManager;
import com.veldenia.Controller.OnUpdateListener;
import com.veldenia.R;
import com.veldenia.common.AppData;
import com.veldenia.common.MyDialog;
import com.veldenia.common.Utils;
import com.veldenia.db.BASqliteStoreHelper;
import com.veldenia.db.DataStoreHelper;
import com.cydenex.android.util.JALog;
import com.cydenex.datastore.DataElement;
import com.cydenex.datastore.callback.AuthorizationCallback;
import com.cydenex.datastore.callback.StoreCallback;
import com.cydenex.datastore.exception.DatastoreException;
import com.cydenex.datastore.plist.PlistObjectElement;
import com.cydenex.datastore.plist.RemotePlistFileStore;
import com.cydenex.datastore.rest.JsonObjectElement;
import com.cydenex.datastore.rest.RestStore;
import com.cydenex.datastore.rest.oauth.OAuthException;
import com.cydenex.datastore.rest.security.IdToken;
import com.cydenex.datastore.schema.Query;
import com.cydenex.datastore.sqlite.SqliteStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.jasypt.exceptions.EncryptionOperationNotPossibleException;
import org.jasypt.util.password.BasicPasswordEncryptor;
import org.restlet.data.Method;

/**
 * Serves as the click listener for the sign-in, create-id and forgot-password views, and is passed
 * as the listener to each DataSyncManager it creates.
 */
public class Login extends Activity implements View.OnClickListener, OnUpdateListener{

	/**
	 * Shared by onlineLogin, onPreUpdate and the result callbacks; a new one is created only when
	 * none is showing, so nested steps reuse one spinner instead of stacking several.
	 */
	private ProgressDialog progressDialog;
	
	protected static final int LOGINFAIL = 1;
	protected static final int LOGINSUCCESS = 0;
	
	private static final String OFFLINE_CREATED_USER = "offline-created-user";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView1);
		final ImageView imageView = (ImageView) findViewById(R.id.defaultlogo);

		//get config from server: resource endpoint, authorization endpoint, ...
		getConfigFile();
		
		// The handler is made on the main thread, so the runnable touches the views on the UI
		// thread once the 1000 ms delay below has passed.
		Handler handler = new Handler();
		Runnable postRunnable = new Runnable() {
			public void run() {
				imageView.setVisibility(View.GONE);
				scrollView.setVisibility(View.VISIBLE);

				// see if the user has logged in before
				SharedPreferences settings = getSharedPreferences("CurrentUser", MODE_PRIVATE);
				// A session is resumed only when both the "Loggedin" flag in "CurrentUser" and a
				// "memory-token" in the default preferences are present; otherwise the form simply
				// stays visible.
				Boolean loggedin = settings.getBoolean("Loggedin", false);

				SharedPreferences defaultSettings = PreferenceManager.getDefaultSharedPreferences(Login.this);
				String token = defaultSettings.getString("memory-token", null);
				if (loggedin && token != null) {
					// Online, a sync for the stored account reports back through onPreUpdate and
					// onPostUpdate. Offline, onPostUpdate is called at once and checks the
					// still-empty password field, which passes as long as no digest is found for
					// the typed email.
					if (DataSyncManager.isOnlineMode(Login.this)) {
						new DataSyncManager(Login.this, Utils.getAccountEmail(Login.this), Login.this);
					} else {
						onPostUpdate(DataSyncManager.Mode.OFFLINE);
					}
				}
			}
		};
		// The configuration read started above runs during this delay, so the endpoints may be set
		// before any resumed sync begins.
		handler.postDelayed(postRunnable, 1000);
		
		findViewById(R.id.signin).setOnClickListener(this);
		findViewById(R.id.createid).setOnClickListener(this);
		findViewById(R.id.forgetpw).setOnClickListener(this);
		
		// A failure copying the PDFs is only printed, so the rest of onCreate still runs.
		try {

			// Put pdf files in external memory
			putPdfFileToExternalMemory();
			
		} catch (IOException e) {

			e.printStackTrace();
		}
		// Move .db files from the app folder into the app's own storage
		handlePutExistingDBToPrivatePlace();
		
	}
	
	//invoke from onCreate
	private void getConfigFile(){
		// Reads "configurations" from the remote plist store. Only a PlistObjectElement is used,
		// and each of the three endpoints is passed to ConfigurationManager only if its key is
		// present as a primitive; a missing key is left unset by this call.
		RemotePlistFileStore store = DataStoreHelper.getInstance(this).getRemotePlistFileStore();
		store.readElement(null, "configurations", new StoreCallback() {
			@Override
			public void success(DataElement element, String resource) {
				if(element != null && element.isObject()){
					if(element instanceof PlistObjectElement){
						
						DataElement e = element.asObjectElement().get("resourceEndpoint");
						if(e != null && e.isPrimitive()){
							ConfigurationManager.getInstance().setDefaultResourceEndPoint(Login.this, e.asPrimitiveElement().valueAsString());
						}
						
						e = element.asObjectElement().get("authorizationEndpoint");
						if(e != null && e.isPrimitive()){
							ConfigurationManager.getInstance().setDefaultAuthoirzationEndPoint(Login.this, e.asPrimitiveElement().valueAsString());
						}
						
						e = element.asObjectElement().get("revocationEndpoint");
						if(e != null && e.isPrimitive()){
							ConfigurationManager.getInstance().setDefaultRevocationEndPoint(Login.this, e.asPrimitiveElement().valueAsString());
						}
					}
				}
			}

			@Override
			public void failure(DatastoreException e, String resource) {
				JALog.e("", "");
			}
		});
	}
	
	/**
	 * Sends a GET "check_account_status" action for the username through getRestStore(false). The
	 * callbacks here read the "status" field of the reply as 0, 1, 2 or any other value to choose
	 * the next step.
	 */
	private void checkAccount(String username, StoreCallback callback){
		RestStore restStore = DataStoreHelper.getInstance(this).getRestStore(false);
		
		restStore.performAction(Method.GET, username, "check_account_status", null, null, callback);
	}
	
	private boolean isOfflineCreatedUser(String email){
		boolean res = false;

        String currentLoggedInUser = Utils.getAccountEmail(this);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String offLineUsers = pref.getString(OFFLINE_CREATED_USER, null);
        if(offLineUsers != null){
        	String[] us = offLineUsers.split(",");
        	for(String u : us){
        		if(u.equalsIgnoreCase(email)){
        			return true;
        		}
        	}
        }
        
        return res;
    }

    private void handleSpecialUser() {
        String currentLoggedInUser = Utils.getAccountEmail(this);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String offLineUsers = pref.getString(OFFLINE_CREATED_USER, null);
        if(offLineUsers != null){
        	String[] us = offLineUsers.split(",");
        	for(String u : us){
        		cacheDBConnection(u);
        	}
        }

        SharedPreferences settings = getSharedPreferences("CurrentUser", MODE_PRIVATE);
		SharedPreferences.Editor preferencesEditor = settings.edit();
		preferencesEditor.putString("UserEmail", currentLoggedInUser);
		preferencesEditor.commit();
    }

	/**
	 * Commits the email as "UserEmail" before calling the no-argument getSqliteStore(), so that
	 * call runs after the current user has changed.
	 */
	private void cacheDBConnection(String email){
		SharedPreferences settings = getSharedPreferences("CurrentUser", MODE_PRIVATE);
		SharedPreferences.Editor preferencesEditor = settings.edit();
		preferencesEditor.putString("UserEmail", email);
		preferencesEditor.commit();
		DataStoreHelper.getInstance(Login.this).getSqliteStore();//create sqlite connection
	}

	/**
	 * Moves every file in AppData.APP_FOLDER whose name ends in "_ba.db". An IOException on one
	 * file is printed and the loop goes on to the next.
	 */
	private void handlePutExistingDBToPrivatePlace() {
		File file = new File(AppData.APP_FOLDER);
		if (file.exists() && file.isDirectory()) {
			File[] files = file.listFiles();
			for (File f : files) {
				if (f.getName().endsWith("_ba.db")) {
					try {
						moveFileToPrivatePlace(f);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Copies the file in 1024-byte chunks to a file of the same name in the app's external files
	 * directory, which is where the offline sign-in looks for "<email>_ba.db". It also creates an
	 * empty file of that name under the database path if none exists.
	 */
	private void moveFileToPrivatePlace(File file) throws IOException {
		FileInputStream inputStream = new FileInputStream(file);
		
		File privateFile = getDatabasePath(file.getName());
		if(privateFile != null && !privateFile.exists()){
			privateFile.getParentFile().mkdirs();
			privateFile.createNewFile();
		}
		
		OutputStream out = new FileOutputStream(new File(getExternalFilesDir(null), file.getName()).getAbsolutePath());
		
		byte[] buf = new byte[1024];
		int len;
		// read returns -1 at end of stream, so the > 0 test ends the loop once the whole file has
		// been copied.
		while ((len = inputStream.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		
		out.close();
		inputStream.close();
		
		// The source is deleted only after both streams close. An exception while copying skips
		// the delete, so the file stays in the folder and the next launch tries it again.
		file.delete();
	}

	/**
	 * Copies three bundled PDFs from assets into AppData.APP_FOLDER under the same names. The
	 * first IOException stops the loop and goes up to onCreate, so the remaining files are skipped
	 * on that launch.
	 */
	public void putPdfFileToExternalMemory() throws IOException {
		String[] pdfFileName = { "privacy_policy.pdf", "reference_tables.pdf",
				"terms_of_use.pdf" };
		for (String fileName : pdfFileName) {
			Utils.putFileToExternalMemoryFromAssets(this, getAssets(), fileName,
					AppData.APP_FOLDER + fileName);
		}
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.signin) {
			EditText editText = (EditText) findViewById(R.id.email);
			String emailstr = editText.getText().toString();
			EditText pwEditText = (EditText) findViewById(R.id.pw);
			String pwstr = pwEditText.getText().toString();
			ConnectivityManager connMgr = 
					(ConnectivityManager) Login.this.getSystemService(Activity.CONNECTIVITY_SERVICE);
			// Without a connectivity service, a sign-in click does nothing, not even the
			// empty-field check.
			if (connMgr != null) {
				android.net.NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
				// An empty email or password shows the error dialog before any network work
				// starts.
				if (emailstr == null || emailstr.compareTo("") == 0
						|| pwstr == null || pwstr.compareTo("") == 0) {
					String title = getResources().getString(R.string.attention);
					String message = getResources().getString(R.string.login_error_msg);
					signinDialog(title, message);
				} else {
					if (networkInfo != null) { // user is online
						onlineLogin(emailstr, pwstr);
					} else {
						File dbFile = new File(getExternalFilesDir(null), emailstr + "_ba.db");
						if (!dbFile.exists()) {
							String title = getResources().getString(R.string.login_fail_title);
							String message = getResources().getString(R.string.login_fail_no_db);
							signinDialog(title, message);
						} else
							onPostUpdate(DataSyncManager.Mode.OFFLINE);
					}
				}
			}
		}

		if (view.getId() == R.id.createid) {
			Intent myIntent = new Intent(view.getContext(), CreateID.class);
			startActivityForResult(myIntent, 0);
		}
		
		if(view.getId() == R.id.forgetpw){
			String title = getResources().getString(R.string.forgot_pw_msg);
			emailDialog(title);
		}
	}
	
	/**
	 * Asks for an email and, on OK, requests a password reset through the "ba_accounts"
	 * "forget_password" action on a background thread. The results are posted back with
	 * runOnUiThread.
	 */
	private void emailDialog(String title){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		
		alert.setTitle(title);
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		alert.setView(input);

		alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				final Editable value = input.getText();
				
				ConnectivityManager connMgr = 
						(ConnectivityManager) Login.this.getSystemService(Activity.CONNECTIVITY_SERVICE);
				android.net.NetworkInfo networkInfo = null;
				if (connMgr != null)
					networkInfo = connMgr.getActiveNetworkInfo();
				// The email test only looks for "@" and "." anywhere, so "a@b." passes. Any other
				// input shows invalid_email_msg, and pressing OK on that dialog clicks forgetpw
				// again (see signinDialog), so the prompt reopens.
				if (value.toString().contains("@") && value.toString().contains(".")) {
					// The OK listener already runs on the UI thread, so this runOnUiThread shows
					// the dialog at once.
					if (networkInfo == null) {
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								MyDialog.dialog(Login.this, Login.this.getString(R.string.attention), 
										Login.this.getString(R.string.connect_to_internet));	
							}
						});
					} else {
						// This local spinner is separate from the progressDialog field. It blocks
						// input until the reset call answers, and both callbacks dismiss it on the
						// UI thread.
						final ProgressDialog progressDialog = new ProgressDialog(Login.this);
						progressDialog.setCancelable(false);
						progressDialog.setMessage(Login.this.getString(R.string.please_wait));
						progressDialog.show();
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								try {
									RestStore restStore = DataStoreHelper.getInstance(Login.this).getRestStore();
									restStore.performAction(Method.GET, value.toString(), 
											"ba_accounts", "forget_password", null, new StoreCallback() {
										
										@Override
										public void success(DataElement element, String resource) {
											Login.this.runOnUiThread(new Runnable() {
												
												@Override
												public void run() {
													progressDialog.dismiss();
													MyDialog.dialog(Login.this, null, Login.this.getString(R.string.pw_reset_msg));
												}
											});
											
										}
										
										@Override
										public void failure(final DatastoreException e, String resource) {
											Login.this.runOnUiThread(new Runnable() {
												
												@Override
												public void run() {
													progressDialog.dismiss();
													String message = e.toString();
													message = message.
															substring(Math.max(0, message.length() - 21 - value.toString().length()), message.length() - 2);
													MyDialog.dialog(Login.this, null, message);
												}
											});

										}
									});
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}).start();
					}
				} else {
					String title = getResources().getString(R.string.attention);
					String message = getResources().getString(R.string.invalid_email_msg);
					signinDialog(title, message);
				}
			}

		});
		alert.setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});
		alert.show();
	}
	
	/**
	 * Reuses a spinner that is already showing, then calls the REST login. On failure, the OAuth
	 * error description decides the path; on success, the credentials are stored and the account
	 * status picks the next step.
	 */
	private void onlineLogin(final String emailstr , final String pwstr){
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getString(R.string.please_wait));
			progressDialog.show();
		}
		
		RestStore restStore = DataStoreHelper.getInstance(this).getRestStore();
		restStore.login(emailstr, pwstr, new AuthorizationCallback() {
			@Override
			public void failure(DatastoreException e) {				
				// Only an OAuthException cause is inspected; any other failure falls through to
				// the generic failure dialog at the end.
				if(e.getCause() instanceof OAuthException){
					// promt user to reset password
					OAuthException ex = (OAuthException) e.getCause();
					String errorDescription = ex.getErrorDescription();
					// The exact description "Stale credential." sends the user to ResetPassword
					// with the email saved as "UserEmail". Any other OAuth error queries the
					// account status instead.
					if(errorDescription != null && errorDescription.equals("Stale credential.")){
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (progressDialog != null && progressDialog.isShowing())
									progressDialog.dismiss();	
							}
						});
						
						SharedPreferences settings = getSharedPreferences("CurrentUser", MODE_PRIVATE);
						SharedPreferences.Editor preferencesEditor = settings.edit();
						preferencesEditor.putString("UserEmail", emailstr);
						preferencesEditor.commit();
						
						Intent intent = new Intent(Login.this, ResetPassword.class);
						startActivity(intent);
					}else{
						checkAccount(emailstr, new StoreCallback() {
							@Override
							public void success(DataElement element, String resource) {
								if(element != null && element.isObject()){
									//1: reset password
									long status = element.asObjectElement().get("status").valueAsLong();
									if(status == 1){
										resetPassword(emailstr, pwstr);
									}else if(status == 2){
										if (isOfflineCreatedUser(emailstr)){
											SharedPreferences settings = 
													getSharedPreferences("CurrentUser", MODE_PRIVATE);
											// The digest is stored with the email as its key, so
											// onPostUpdate can verify the same password later.
											// BasicPasswordEncryptor adds a random salt, so the
											// stored string differs on every sign-in even for the
											// same password.
											settings.edit()
													.putString("UserEmail", emailstr)
													.putString(emailstr, new BasicPasswordEncryptor().encryptPassword(pwstr))// adding password process
													.commit();
											createAccount(emailstr);
										}
										else
											runOnUiThread(new Runnable() {
												public void run() {
													if (progressDialog != null && progressDialog.isShowing())
														progressDialog.dismiss();
													String title = getResources().getString(R.string.login_fail_title);
													String message = getResources().getString(R.string.login_fail_msg);
													signinDialog(title, message);
												}
											});
									}else{
										runOnUiThread(new Runnable() {
											public void run() {
												progressDialog.dismiss();
												//promt user to login again
												runOnUiThread(new Runnable() {
													public void run() {
														String title = getResources().getString(R.string.login_fail_title);
														String message = getResources().getString(R.string.login_fail_msg);
														signinDialog(title, message);
													}
												});
											}
										});
									}
								}else{
									runOnUiThread(new Runnable() {
										public void run() {
											progressDialog.dismiss();
											//promt user to login again
											runOnUiThread(new Runnable() {
												public void run() {
													String title = getResources().getString(R.string.login_fail_title);
													String message = getResources().getString(R.string.login_fail_msg);
													signinDialog(title, message);
												}
											});
										}
									});
								}
							}
							
							@Override
							public void failure(DatastoreException ex, String resource) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										progressDialog.dismiss();
										//promt user to login again
										runOnUiThread(new Runnable() {
											public void run() {
												String title = getResources().getString(R.string.login_fail_title);
												String message = getResources().getString(R.string.login_fail_msg);
												signinDialog(title, message);
											}
										});
									}
								});
							}
						});
					}
				}else{
					runOnUiThread(new Runnable() {
						public void run() {
							progressDialog.dismiss();
							//promt user to login again
							runOnUiThread(new Runnable() {
								public void run() {
									String title = getResources().getString(R.string.login_fail_title);
									String message = getResources().getString(R.string.login_fail_msg);
									signinDialog(title, message);
								}
							});
						}
					});
				}
			}
			
			@Override
			public void success(IdToken idToken) {			
				// Stores the email, a salted digest of the password under the email as key, and
				// the id token. onPostUpdate later reads this digest to check the typed password.
				SharedPreferences settings = getSharedPreferences("CurrentUser", MODE_PRIVATE);
				SharedPreferences.Editor preferencesEditor = settings.edit();
				preferencesEditor.putString("UserEmail", emailstr);
				preferencesEditor.putString(emailstr, new BasicPasswordEncryptor().encryptPassword(pwstr));
				preferencesEditor.putString("token", idToken.getIdToken());
				preferencesEditor.commit();
				
				runOnUiThread(new Runnable() {
					public void run() {
						// Re-shows the spinner created at the start of onlineLogin while the
						// status check runs.
						progressDialog.show();
					}
				});
				
				checkAccount(Utils.getAccountEmail(Login.this), new StoreCallback() {
					@Override
					public void success(DataElement element, String resource) {
						if(element != null && element.isObject()){
							long status = element.asObjectElement().get("status").valueAsLong();
							// Status 0 removes the email from the offline-created list and starts
							// a sync, whose onPostUpdate completes sign-in. Status 1 goes to the
							// reset screen. Any other value uploads the local account through
							// createAccount.
							if(status == 0){
								removeOfflineCreateUser(emailstr);
								
								DataSyncManager dataSyncManager = new DataSyncManager(Login.this, emailstr, Login.this);
							}else if(status == 1){
								resetPassword(emailstr, pwstr);
							}else{
								createAccount(emailstr);
							}
						}else{
							// A reply that is not an object, or a failed check, only dismisses the
							// spinner and leaves the user on the form.
							runOnUiThread(new Runnable() {
								public void run() {
									Log.i("inside success: ","9" );
									progressDialog.dismiss();
								}
							});
						}
					}
					
					@Override
					public void failure(DatastoreException ex, String resource) {
						runOnUiThread(new Runnable() {
							public void run() {
								progressDialog.dismiss();
							}
						});
					}
				});
			}
		});
	}

	/**
	 * Dismisses the spinner on the UI thread, saves the email as "UserEmail", and opens
	 * ResetPassword with "use-temp-pw" set to false.
	 */
	private void resetPassword(String emailstr, String pwstr){
		// goto reset password activity
		runOnUiThread(new Runnable() {
			public void run() {
				progressDialog.dismiss();
			}
		});
		
		SharedPreferences settings = getSharedPreferences("CurrentUser", MODE_PRIVATE);
		SharedPreferences.Editor preferencesEditor = settings.edit();
		preferencesEditor.putString("UserEmail", emailstr);
		preferencesEditor.commit();
		
		
		Intent intent = new Intent(Login.this, ResetPassword.class);
		intent.putExtra("use-temp-pw", false);
		
		startActivity(intent);
		
	}
	
	/**
	 * Reads the first row of the login-account schema from this email's sqlite store and posts it
	 * to "ba_accounts" as type "u" with role 2. The row's "email" becomes "username" and its
	 * "password" field is copied as it is. On success, a sync starts for the account email from
	 * Utils. A null email, an empty result or a row that is not an object makes no request.
	 */
	private void createAccount(String email){
		if(email != null){
			// create sqlite connection
			SqliteStore sqliteStore = DataStoreHelper.getInstance(Login.this).getSqliteStore(email);
			
			Query query = new Query();
			sqliteStore.performQuery(query, BASqliteStoreHelper.SCHEMA_LOGIN_ACCOUNT, new StoreCallback() {
				@Override
				public void success(DataElement element, String resource) {
					if(element != null && element.isArray() && element.asArrayElement().size() > 0){
						DataElement e = element.asArrayElement().get(0);
						if(e != null && e.isObject()){
							JsonObjectElement obj = new JsonObjectElement();
							obj.set("sign_up_for_email", e.asObjectElement().get("sign_up_for_email").valueAsString());
							obj.set("type", "u");//type "u": user
							obj.set("merchant_link", e.asObjectElement().get("merchant_link").valueAsString());
							obj.set("username", e.asObjectElement().get("email").valueAsString());
							obj.set("password", e.asObjectElement().get("password").valueAsString());
							obj.set("versioning", e.asObjectElement().get("versioning").valueAsLong());
							obj.set("role", 2);
							
							RestStore restStore = DataStoreHelper.getInstance(Login.this).getRestStore();
							restStore.createElement(obj, 
									"ba_accounts", 
									new StoreCallback() {
								@Override
								public void success(DataElement element, String resource) {
									new DataSyncManager(Login.this, Utils.getAccountEmail(Login.this), Login.this);
								}
								
								@Override
								public void failure(DatastoreException ex, String resource) {
									JALog.e("resetPassword", ex.getMessage());
									runOnUiThread(new Runnable() {
										public void run() {
											progressDialog.dismiss();
										}
									});
									
								}
							});
						}
					}
				}
				
				@Override
				public void failure(DatastoreException ex, String resource) {
					JALog.e("resetPassword", ex.getMessage());
					runOnUiThread(new Runnable() {
						public void run() {
							progressDialog.dismiss();
						}
					});
					
				}
			});
		}
	}
	
	/**
	 * Shows the message centred at 16 sp with an OK button. When the message equals
	 * invalid_email_msg, OK also reopens the forgot-password prompt.
	 */
	private void signinDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (message.compareTo(Login.this.getString(R.string.
						invalid_email_msg)) == 0) {
					Login.this.findViewById(R.id.forgetpw).performClick();
				}
			}
		});
		// The message view is looked up on the dialog returned by show(), which is when the view
		// exists.
		TextView tv = (TextView) builder.show().findViewById(android.R.id.message);
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(16f);
	}

	@Override
	public void onResume() {
		// Locks the screen to portrait before the activity resumes.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
		super.onResume();
		// if device is offline show notification of offline mode
		ConnectivityManager connMgr = 
				(ConnectivityManager) Login.this.getSystemService(Activity.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo networkInfo = null;
		if (connMgr != null) {
			networkInfo = connMgr.getActiveNetworkInfo();
		} 
		Boolean loggedin = getSharedPreferences("CurrentUser", MODE_PRIVATE)
				.getBoolean("Loggedin", false);
		// Shows the offline-mode notice only when there is no active network and no saved session.
		if (networkInfo == null && !loggedin) {
			runOnUiThread(new Runnable() {
				public void run() {
					MyDialog.dialog(Login.this, null, Login.this.getString(R.string.offline_mode));
				}
			});
		}
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.login, menu);
		return true;
	}

	@Override
	public void onPreUpdate() {
		Log.d("onPreUpdate", "onPreUpdate");
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = new ProgressDialog(Login.this);
			progressDialog.setMessage(getString(R.string.please_wait));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	@Override
	public void onPostUpdate(DataSyncManager.Mode mode) {
		if(mode == DataSyncManager.Mode.ERROR){
			runOnUiThread(new Runnable() {
				public void run() {
					if (progressDialog != null && progressDialog.isShowing())
						progressDialog.dismiss();
					String title = getResources().getString(R.string.login_fail_title);
					String message = getResources().getString(R.string.login_fail_msg);
					signinDialog(title, message);
				}
			});
			return;
		}

		EditText editText = (EditText) findViewById(R.id.email);
		String emailstr = editText.getText().toString();
		EditText pwEditText = (EditText) findViewById(R.id.pw);
		String pwstr = pwEditText.getText().toString();
		SharedPreferences settings = getSharedPreferences("CurrentUser", MODE_PRIVATE);
		// The digest is looked up by the typed email, before that email may be replaced below.
		String storedDigest = settings.getString(emailstr, "");
		boolean isLoginBefore = settings.getBoolean("Loggedin", false);
		
		// After an earlier sign-in, the account email replaces the typed one for the check and for
		// storing. An empty email ends here without showing a dialog.
		if (isLoginBefore) {
			emailstr = Utils.getAccountEmail(this);
		}
		if (emailstr.length() == 0)
			return;
		if (isPasswordValid(pwstr, storedDigest)) { // valid password
			
			SharedPreferences.Editor preferencesEditor = settings.edit();			
			
			// Only an offline sign-in writes "UserEmail" here; the online paths have already saved
			// it.
			if(mode == DataSyncManager.Mode.OFFLINE){
				preferencesEditor.putString("UserEmail", emailstr);
			}
			
			preferencesEditor.putBoolean("Loggedin", true);
			preferencesEditor.commit();
			
			JALog.d("onPostUpdate", "dismiss dialog " + (progressDialog != null && progressDialog.isShowing()));
			
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			
			Intent intent = new Intent(Login.this, Main.class);
			startActivity(intent);
			// finish() removes Login from the back stack, so Back from Main does not return to the
			// form.
			Login.this.finish(); // Prevent back to login page
		} else { // invalid password
			runOnUiThread(new Runnable() {
				public void run() {
					if (progressDialog != null && progressDialog.isShowing())
						progressDialog.dismiss();
					String title = getResources().getString(R.string.login_fail_title);
					String message = getResources().getString(R.string.login_fail_msg);
					signinDialog(title, message);
				}
			});
		}
	}
	
	/**
	 * Checks the typed password against the digest that signing in stored. With none stored only an
	 * empty password passes, as when a signed-in user comes back; a value that is no digest (kept in
	 * clear by an earlier version) does not match until signing in online stores the digest.
	 */
	private static boolean isPasswordValid(String password, String digest) {
		if (digest.length() == 0)
			return password.length() == 0;
		try {
			return new BasicPasswordEncryptor().checkPassword(password, digest);
		} catch (EncryptionOperationNotPossibleException e) {
			return false;
		}
	}
	
	private boolean isIdValid(final String id){
		boolean res = false;
		File appFolder = new File(AppData.APP_FOLDER);
		if(appFolder.isDirectory()){
			for(File f : appFolder.listFiles()){
				if(f.getName().equals(id + "_ba.db")){
					return true;
				}
			}
		}
		
		return res;
	}
	
	private void removeOfflineCreateUser(String email){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String offLineUsers = pref.getString(OFFLINE_CREATED_USER, null);
        if(offLineUsers != null){
        	String[] us = offLineUsers.split(",");
        	String remainingUsers = "";
    		for(String u : us){
    			if(!u.equals(email)){
    				remainingUsers += u + ",";
    			}
    		}
    		if(remainingUsers.endsWith(",")){
    			remainingUsers = remainingUsers.substring(0, remainingUsers.length() - 1);
    		}
    		pref.edit().putString(OFFLINE_CREATED_USER, remainingUsers).commit();
        }
	}
}
