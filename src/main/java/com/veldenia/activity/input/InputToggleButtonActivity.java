/*
 * Shows a single on/off value for editing and returns the choice to the caller as text. onCreate
 * takes the title, starting state and message from the launching intent's "Field", "Value" and
 * "Msg" extras, or from the saved-state bundle when the activity is recreated, and binds them to
 * the title, toggle and message views. The done button returns RESULT_OK with a "value" extra; the
 * user button closes without setting a result. Both buttons write false to the shared
 * "showofflinemessage" preference, and onStop writes true to it.
 */
package com.veldenia.activity.input;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.veldenia.R;
import com.veldenia.activity.BaseActivityWithSynchronizeData;
import com.veldenia.common.MyNetworkHelper;

//Toggle button input activity for on/off type of values
public class InputToggleButtonActivity extends BaseActivityWithSynchronizeData implements OnClickListener {
	/**
	 * Starting toggle position. It defaults to false when no extras arrive, and it is read back
	 * from the view only when done is pressed.
	 */
	private boolean state;
	Bundle extras = new Bundle();
	String field;	// Title text
	String message; // Message text
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(savedInstanceState==null)
		{
			// Without extras the title becomes empty, and state and message keep their defaults of
			// false and null.
			extras = getIntent().getExtras();
		    if(extras==null)
		        field= "";
		    else
		    {
		        field= extras.getString("Field");
		        state = extras.getBoolean("Value");
		        message = extras.getString("Msg");
		    }
		}
		else
		{
			// Restored values are read with getSerializable and then cast, so each key must hold a
			// String or a Boolean.
			if(savedInstanceState.getSerializable("Field")!=null)
				field=(String) savedInstanceState.getSerializable("Field");
			if(savedInstanceState.getSerializable("Value")!=null)
				state=(Boolean) savedInstanceState.getSerializable("Value");
			if(savedInstanceState.getSerializable("Value")!=null)
				message=(String) savedInstanceState.getSerializable("Msg");
		}
		
		setContentView(R.layout.tbutton_input_activity);
		TextView title = (TextView) findViewById(R.id.title);
		// Marks the title selected, which a TextView needs before marquee ellipsizing will scroll
		// long text.
		title.setSelected(true);
		title.setText(field);
		ToggleButton val = (ToggleButton) findViewById(R.id.value);
		val.setChecked(state);
		TextView msg = (TextView) findViewById(R.id.msg);
		msg.setText(message);
		this.findViewById(R.id.user).setOnClickListener(this);
		this.findViewById(R.id.done).setOnClickListener(this);
	}
	
	@Override
	protected void onUpdated() {

	}

	@Override
	public void onClick(View arg0) {
		// Leaving through this button sets no result, so the caller receives
		// Activity.RESULT_CANCELED.
		if(arg0.getId()==R.id.user)
		{
			SharedPreferences settings=getSharedPreferences("CurrentUser", Context.MODE_PRIVATE);
		    SharedPreferences.Editor preferencesEditor=settings.edit();
		    preferencesEditor.putBoolean("showofflinemessage", false);
			preferencesEditor.commit();
			finish();
		}
		
		if(arg0.getId()==R.id.done)
		{
			ToggleButton val = (ToggleButton) findViewById(R.id.value);
			if(val.isChecked())
				state=true;
			else
				state=false;
			Intent resultIntent = new Intent();
			// The boolean is sent back as text, for example "true" when checked, so callers must
			// read it with getStringExtra("value").
			resultIntent .putExtra("value", String.valueOf(state));
			setResult(Activity.RESULT_OK, resultIntent );
			SharedPreferences settings=getSharedPreferences("CurrentUser", Context.MODE_PRIVATE);
		    SharedPreferences.Editor preferencesEditor=settings.edit();
		    preferencesEditor.putBoolean("showofflinemessage", false);
			preferencesEditor.commit();
			finish();
		}
	}
	
	@Override
	public void onResume(){
	    // Portrait is requested on every resume, before the superclass call.
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    super.onResume();
	}
	
	@Override
	public void onStop(){
	   super.onStop();
	   SharedPreferences settings=getSharedPreferences("CurrentUser", Context.MODE_PRIVATE);
  	   SharedPreferences.Editor preferencesEditor=settings.edit();
  	   // This also runs after finish(), so once the screen has stopped the stored value is true.
  	   preferencesEditor.putBoolean("showofflinemessage", true);
	   preferencesEditor.commit();
	}
	
	@Override
	public void onRestart(){
		super.onRestart();
		// Runs only when the activity returns from the stopped state, not on its first launch.
		MyNetworkHelper.checkNetwork(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.tbutton_input_activity, menu);
		return true;
	}

}
