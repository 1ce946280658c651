package com.veldenia.activity.input;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.veldenia.R;

/**
 * Text editor (a reading's note). "Value" is the text or none; "done" returns the String
 * "value" as typed ("" when empty).
 */
public class InputStringActivity extends InputActivity {

	/**
	 * super.onCreate runs first and the layout is set before the field is looked up. A missing
	 * "Value" extra gives null, which leaves the field empty.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContent(R.layout.string_input_activity, R.menu.string_input_activity);
		((EditText) findViewById(R.id.value)).setText(getIntent().getStringExtra("Value"));
	}

	@Override
	Intent getResult() {
		// The result key is lowercase "value". An empty field returns "" rather than no extra.
		return new Intent().putExtra("value", ((EditText) findViewById(R.id.value)).getText().toString());
	}
}
