/*
 * Account settings screen that shows the signed-in email. Its buttons close the screen, open the
 * account or merchant-code editors inside the enclosing tab group, or log out. Logging out resets
 * the user id, login flag and email in "CurrentUser", removes both tokens from the default
 * preferences, releases every open SQLite store, starts Login, and finishes either the tab group
 * or this activity.
 */
package com.veldenia.activity.setting;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.veldenia.R;
import com.veldenia.activity.Login;
import com.veldenia.activity.tab.TabGroupActivity;
import com.veldenia.common.MyNetworkHelper;
import com.veldenia.common.Utils;
import com.veldenia.db.DataStoreHelper;

public class Account extends Activity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account);
		
		findViewById(R.id.cancel).setOnClickListener(this);
		findViewById(R.id.done).setOnClickListener(this);
		findViewById(R.id.mod_acc).setOnClickListener(this);
	    findViewById(R.id.mod_merc_code).setOnClickListener(this);
	    findViewById(R.id.logout).setOnClickListener(this);
		
		// make the title text scrollable
		((TextView) findViewById(R.id.title)).setSelected(true);
		
		TextView user = (TextView) findViewById(R.id.user);
		user.setText(Utils.getAccountEmail(this));
	}

    /** Handles clicks on the buttons of this screen. */
    public void onClick(View v) {
    	if (v.getId() == R.id.cancel) {
    		finish();
    	}
    	if (v.getId() == R.id.done) {
    		finish();
    	}
    	
    	if (v.getId() == R.id.mod_acc){
            // Child screens are started through the parent TabGroupActivity so they open inside
            // the same tab; the cast requires this activity to be hosted in one.
            Intent myIntent = new Intent(getParent(), ModifyAccount.class); 
            ((TabGroupActivity)getParent()).startChildActivity("ModifyAccount", myIntent);
    	}
    	
		if (v.getId() == R.id.mod_merc_code){
	    	Intent myIntent = new Intent(getParent(), ModifyMerchantCode.class);
	    	((TabGroupActivity)getParent()).startChildActivity("ModifyMerchantCode", myIntent);
		}
    	
    	if (v.getId() == R.id.logout){
    		Utils.getAccountEmail(this);
        	
        	// write the logged-out state to the SharedPreferences
        	SharedPreferences settings = getSharedPreferences("CurrentUser", MODE_PRIVATE);
        	SharedPreferences.Editor preferencesEditor = settings.edit();
        	// UserID 0 equals the fallback that readers such as ViewRecord get when the key is
        	// missing.
        	preferencesEditor.putInt("UserID", 0);
        	preferencesEditor.putBoolean("Loggedin", false);
        	preferencesEditor.putString("UserEmail", "");
        	preferencesEditor.commit();
        	
        	SharedPreferences preference =	PreferenceManager.getDefaultSharedPreferences(this);
        	// Putting null for a key removes it from SharedPreferences, so both tokens are deleted
        	// rather than stored as values.
        	preference.edit()
        		.putString("access-token", null)
        		.putString("refresh-token", null)
        		.commit();
        	
        	// and then close all open connections to data stores
        	DataStoreHelper.getInstance(this).releaseAllSqliteStore();
        	
        	//intent to login activity
            Intent intent = new Intent(this, Login.class);
            // Login starts only after the preferences are committed and every SQLite store is
            // released.
            startActivity(intent); 
                    
            // Inside a tab group, finishing the group also closes this child; when standalone,
            // only this activity finishes.
            if (this.isChild()){
    	    	TabGroupActivity parentActivity = (TabGroupActivity) getParent();
    	    	parentActivity.finish();
    	    } else {
    	    	finish();
    	    }
    		
    	}
    }

    @Override
    public void onResume() {
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	
    	super.onResume();
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	
    	SharedPreferences settings = getSharedPreferences("CurrentUser", MODE_PRIVATE);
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
        getMenuInflater().inflate(R.menu.account, menu);
        return true;
    }

}
