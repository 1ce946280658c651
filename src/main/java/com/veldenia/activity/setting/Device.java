/*
 * Shows the last connected scale's manufacturer, model and address, read from the default shared
 * preferences under the two keys declared here. The stored device name is split into a fixed brand
 * prefix and a model part. A back button closes the screen.
 */
package com.veldenia.activity.setting;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.veldenia.R;
import com.veldenia.activity.BaseActivityWithSynchronizeData;
import com.veldenia.common.MyNetworkHelper;

public class Device extends BaseActivityWithSynchronizeData implements View.OnClickListener {
	
	/**
	 * These keys are only read in this class; an empty string is used when a key is absent.
	 */
	public static final String KEY_DEFAULT_CONNECTED_DEVICE = "last_connected_device";
	public static final String KEY_DEFAULT_CONNECTED_DEVICE_MAC_ADDRESS = "last_connected_device_address";
	
	@Override
	protected void onUpdated() {
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device);
		
		findViewById(R.id.back).setOnClickListener(this);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String deviceName = prefs.getString(KEY_DEFAULT_CONNECTED_DEVICE,"");
		String addr = prefs.getString(KEY_DEFAULT_CONNECTED_DEVICE_MAC_ADDRESS,"");
		
		// make the title text scrollable
		((TextView) findViewById(R.id.title)).setSelected(true);
		
		TextView manufacturer = (TextView) findViewById(R.id.manufacturer);
		TextView modelNumber = (TextView) findViewById(R.id.model_number);
		// With no saved name, both fields are set to the empty string.
		if (deviceName.length() == 0) {
			manufacturer.setText(deviceName);
			modelNumber.setText(deviceName);
		} else {
			try {
				// A name that starts with the brand prefix is split at index 12, the prefix's
				// length: prefix + "X1" gives the prefix as manufacturer and "X1" as model. Any
				// other name gets the prefix as manufacturer and the whole name as model.
				if (deviceName.startsWith("Blue Anatomy")) {
					manufacturer.setText(deviceName.subSequence(0, 12));
				} else {
					manufacturer.setText("Blue Anatomy");
				}
				modelNumber.setText(deviceName.startsWith("Blue Anatomy") ? deviceName.subSequence(12, deviceName.length()) : deviceName);
			} catch (Exception ex) {
				// Any exception while splitting falls back to the fixed manufacturer and model
				// strings.
				ex.printStackTrace();
				manufacturer.setText("Blue Anatomy");
				modelNumber.setText("iBF5");
			}
		}
		
		TextView serialNumber = (TextView) findViewById(R.id.serial_number);
		try {
			// The saved address goes in the serial-number field, which is empty when no address is
			// saved.
			serialNumber.setText(addr);
		} catch (Exception ex) {
			ex.printStackTrace();
			serialNumber.setText("");
		}

	}
	
    @Override
    public void onClick(View v) {
    	if (v.getId() == R.id.back) {
    		finish();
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
        getMenuInflater().inflate(R.menu.device, menu);
        return true;
    }
}
