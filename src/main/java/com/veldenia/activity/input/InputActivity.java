package com.veldenia.activity.input;

import java.io.Serializable;
import java.util.Calendar;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.veldenia.R;
import com.veldenia.activity.BaseActivityWithSynchronizeData;
import com.veldenia.common.MyNetworkHelper;

/**
 * What the value editors share, as in InputToggleButtonActivity: the "Field" extra as the title,
 * "user" cancels (RESULT_CANCELED, the caller keeps its value), "done" returns RESULT_OK with the
 * editor's "value" extra; portrait, and the "showofflinemessage" flag.
 */
abstract class InputActivity extends BaseActivityWithSynchronizeData implements OnClickListener {

	private int menu;

	/**
	 * Sets the layout and its same-named menu, the title and the two buttons.
	 */
	void setContent(int layout, int menu) {
		// Kept for onCreateOptionsMenu, so setContent must run before the menu is created.
		this.menu = menu;
		setContentView(layout);
		TextView title = (TextView) findViewById(R.id.title);
		title.setSelected(true);
		title.setText(getIntent().getStringExtra("Field"));
		findViewById(R.id.user).setOnClickListener(this);
		findViewById(R.id.done).setOnClickListener(this);
	}

	/**
	 * The "Value" extra as a date (a Long of epoch milliseconds); none or 0 gives now.
	 */
	Calendar getDateValue() {
		Calendar calendar = Calendar.getInstance();
		Serializable value = getIntent().getSerializableExtra("Value");
		if (value instanceof Long && (Long) value != 0) {
			calendar.setTimeInMillis((Long) value);
		}
		return calendar;
	}

	/**
	 * The result to return with RESULT_OK (its "value" extra), or null to stay on the editor.
	 */
	abstract Intent getResult();

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.done) {
			Intent result = getResult();
			// Null leaves the editor open; the subclass shows its own message.
			if (result == null) {
				return;
			}
			setResult(RESULT_OK, result);
		} else if (view.getId() != R.id.user) {
			return;
		}
		// Set to false just before finishing; onStop sets it back to true once the editor is no
		// longer visible.
		getSharedPreferences("CurrentUser", MODE_PRIVATE).edit()
				.putBoolean("showofflinemessage", false).commit();
		finish();
	}

	@Override
	protected void onUpdated() {
	}

	@Override
	public void onResume() {
		// Requested on every resume, before super, so the editor stays in portrait.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
		getSharedPreferences("CurrentUser", MODE_PRIVATE).edit()
				.putBoolean("showofflinemessage", true).commit();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// The network is checked again whenever the editor returns from being stopped.
		MyNetworkHelper.checkNetwork(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflating resource id 0 fails, so this needs the menu id from setContent.
		getMenuInflater().inflate(this.menu, menu);
		return true;
	}
}
