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
		String val = prefs.getString(KEY_DEFAULT_CONNECTED_DEVICE,"");
		String addr = prefs.getString(KEY_DEFAULT_CONNECTED_DEVICE_MAC_ADDRESS,"");
		
		// make the title text scrollable
		((TextView) findViewById(R.id.title)).setSelected(true);
		
		TextView mft = (TextView) findViewById(R.id.manufacturer);
		TextView mn = (TextView) findViewById(R.id.model_number);
		if (val.length() == 0) {
			mft.setText(val);
			mn.setText(val);
		} else {
			try {
				if (val.startsWith("Blue Anatomy")) {
					mft.setText(val.subSequence(0, 12));
				} else {
					mft.setText("Blue Anatomy");
				}
				mn.setText(val.startsWith("Blue Anatomy") ? val.subSequence(12, val.length()) : val);
			} catch (Exception ex) {
				ex.printStackTrace();
				mft.setText("Blue Anatomy");
				mn.setText("iBF5");
			}
		}
		
		TextView sr = (TextView) findViewById(R.id.serial_number);
		try {
			sr.setText(addr);
		} catch (Exception ex) {
			ex.printStackTrace();
			sr.setText("");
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
    	
    	SharedPreferences settings = getSharedPreferences("CurrentUser", 0);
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
