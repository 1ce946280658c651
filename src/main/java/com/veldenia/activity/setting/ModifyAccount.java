/*
 * Password-change form. Three fields are validated on the UI thread, then a worker thread sends a
 * PUT "reset_password" action to the "ba_accounts" resource of the REST store, with the old and
 * new passwords nested under "old" and "new". A non-cancelable progress dialog stays up until
 * success, failure or an exception dismisses it. On success, a one-way digest of the new password
 * is stored in "CurrentUser" under the account email, and Loggedin is set to true.
 */
package com.veldenia.activity.setting;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.veldenia.R;
import com.veldenia.activity.BaseActivityWithSynchronizeData;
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

public class ModifyAccount extends BaseActivityWithSynchronizeData implements View.OnClickListener{
	
	@Override
	protected void onUpdated() {
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_account);
		
		findViewById(R.id.cancel).setOnClickListener(this);
		findViewById(R.id.confirm).setOnClickListener(this);
		
		// make the title text scrollable
		TextView user = (TextView) findViewById(R.id.user);
		// Selection turns on the scrolling marquee for the email label.
		user.setSelected(true);
		
		// retrieve current user email
		user.setText(Utils.getAccountEmail(this));
	}

    @Override
    public void onClick(View v) {
    	if (v.getId() == R.id.cancel) {
    		finish();
    	}
    	try{
	    	if(v.getId() == R.id.confirm){
	    		EditText oldpw = (EditText)findViewById(R.id.old_pw);
	    		EditText newpw = (EditText)findViewById(R.id.new_pw);
	    		EditText confirmpw = (EditText)findViewById(R.id.confirm_pw);
	    		
	    		String oldPassword = oldpw.getText().toString();
	    		final String newPassword = newpw.getText().toString();
	    		String confirmPassword = confirmpw.getText().toString();
	    		
	    		// A null network info means no active network; it is acted on only after the field
	    		// checks pass.
	    		ConnectivityManager conmgr = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
	    		NetworkInfo ni = null;
	    		if (conmgr != null) {
	    			ni = conmgr.getActiveNetworkInfo();
	    		}
	    		
	    		// Checks run in this order: any empty field, then a confirmation mismatch, then no
	    		// network. Only the first failing check shows a dialog, and nothing is sent.
	    		if(oldPassword.compareTo("")==0||newPassword.compareTo("")==0||confirmPassword.compareTo("")==0){
	    			// These dialogs and the progress dialog use the parent activity as context,
	    			// since Account starts this screen as a child of a tab group.
	    			MyDialog.dialog(getParent(), getString(R.string.attention), getString(R.string.fill_all_field_msg));
	    		}else{
	    			if(confirmPassword.compareTo(newPassword)!=0){
	    				MyDialog.dialog(getParent(), getString(R.string.attention), getString(R.string.pw_not_match));
	    			}else{
	    				if (ni == null) {
	    					MyDialog.dialog(getParent(), getString(R.string.attention), getString(R.string.connect_to_internet));
	    				} else {
		    				//send to server to change password
		    				final ProgressDialog pd = new ProgressDialog(getParent());
		    				// cannot be dismissed with back
		    				pd.setCancelable(false);
		    				pd.setMessage(getString(R.string.please_wait));
		    				pd.show();
		    				
		    				// asynchronously update datastore
		    				final String finalOldPassword = oldPassword; 
		    				// The old password is copied into a final local so the Runnable can
		    				// capture it; newPassword is already final.
		    				new Thread(new Runnable() {
		    					@Override public void run() {
		    						try {
		    							
		    							final String email = Utils.getAccountEmail(ModifyAccount.this);
		    							// Request body shape:
		    							// {"new":{"password":new},"old":{"password":old}},
		    							// addressed by the account email.
		    							JsonObjectElement data = new JsonObjectElement();
		    										    						
		    							JsonObjectElement newo = new JsonObjectElement();
		    							newo.set("password", newPassword);
		    							data.set("new", newo);
		    							
		    							JsonObjectElement oldo = new JsonObjectElement();
		    							oldo.set("password", finalOldPassword);
		    							data.set("old", oldo);
		    							
		    							RestStore store = DataStoreHelper.getInstance(ModifyAccount.this).getRestStore();
		    							// Both callbacks post their dialog work with
		    							// runOnUiThread, so they behave the same whichever thread
		    							// the store calls them on.
		    							store.performAction(
		    									Method.PUT, 
		    									email, 
		    									"ba_accounts", 
		    									"reset_password", 
		    									data, 
		    									new StoreCallback() {
		    								@Override
		    								public void success(DataElement result, String resource) {
		    									runOnUiThread(new Runnable() {
		    										@Override
		    										public void run() {
		    											pd.dismiss();
		    		    								MyDialog.dialog(ModifyAccount.this.getParent(), null, getString(R.string.pw_change_success));
		    										}
		    									});
		    									
		    									SharedPreferences settings = getSharedPreferences("CurrentUser", Context.MODE_PRIVATE);
		    									SharedPreferences.Editor preferencesEditor = settings.edit();
		    									// BasicPasswordEncryptor produces a salted one-way
		    									// digest, which can later be checked with
		    									// checkPassword but not decrypted.
		    									preferencesEditor.putString(email, new BasicPasswordEncryptor().encryptPassword(newPassword));
		    									preferencesEditor.putBoolean("Loggedin", true);
		    									preferencesEditor.commit();
		    								}
		    								
		    								// Every failure from the store is reported as an
		    								// incorrect old password.
		    								@Override
		    								public void failure(DatastoreException t, String resource) {
		    									runOnUiThread(new Runnable() {
		    										@Override
		    										public void run() {
		    											pd.dismiss();
		    		    								MyDialog.dialog(ModifyAccount.this, null, getString(R.string.incorrect_old_pw));
		    										}
		    									});
		    								}
		    							});
		    						} catch (Exception ex) {
		    							// Exceptions while building or starting the request only
		    							// dismiss the progress dialog and show no message.
		    							ex.printStackTrace();
		    							runOnUiThread(new Runnable() {
		    								@Override
		    								public void run() {
		    									pd.dismiss();
		    								}
		    							});
		    						}
		    					}
		    				}).start();
	    				}
	    			}
	    		}
	    	}
    	} catch (Exception e) {
			// Exceptions on the UI thread, such as during field reading or validation, are printed
			// and the screen stays open.
			e.printStackTrace();
		}

    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	
    	SharedPreferences settings = getSharedPreferences("CurrentUser", Context.MODE_PRIVATE);
		SharedPreferences.Editor preferencesEditor = settings.edit();
		preferencesEditor.putBoolean("showofflinemessage", true);
		preferencesEditor.commit();
    }
    
    @Override
    public void onRestart() {
        super.onRestart();
        MyNetworkHelper.checkNetwork(this);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.modify_account, menu);
        return true;
    }

}
