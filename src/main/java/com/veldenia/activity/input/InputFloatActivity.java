package com.veldenia.activity.input;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.veldenia.R;
import com.veldenia.common.MyDialog;
import com.veldenia.common.Utils;

/**
 * Number editor. "Value" is the number as text or none; "Type" is height, tweight, weight, fat,
 * tbw, bmi, muscle or bone. "done" returns the String "value": "" clears, else the number typed.
 * A height (given in cm) is entered in feet and inches when the height unit setting is "0", and
 * then comes back as "feet,inch" (e.g. "5.0,11.0").
 */
public class InputFloatActivity extends InputActivity {

	/** The "Value" extra, and the text first shown for it. */
	private String value, shown;
	private boolean feet;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContent(R.layout.double_input_activity, R.menu.double_input_activity);
		value = getIntent().getStringExtra("Value");
		Float number = Utils.convertToFloat(value);
		// Feet and inches are used only for a height, when the height_key setting is 0. A
		// non-numeric setting makes Integer.valueOf throw.
		feet = "height".equals(getIntent().getStringExtra("Type"))
				&& Integer.valueOf(getSharedPreferences("prefs", MODE_PRIVATE).getString(
						getString(R.string.height_key), getString(R.string.height_default))) == 0;
		EditText text = (EditText) findViewById(R.id.value);
		EditText feetText = (EditText) findViewById(R.id.value_feet);
		EditText inchText = (EditText) findViewById(R.id.value_inches);
		int decimal = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
		text.setInputType(decimal);
		// Feet take whole numbers only, while inches may have decimals.
		feetText.setInputType(InputType.TYPE_CLASS_NUMBER);
		inchText.setInputType(decimal);
		text.setVisibility(feet ? View.GONE : View.VISIBLE);
		findViewById(R.id.value_wrapper_feet).setVisibility(feet ? View.VISIBLE : View.GONE);
		if (number != null && feet) {
			float[] feetAndInch = Utils.getFeetAndInchFromCM(number);
			// The feet are truncated to an int for display.
			feetText.setText(String.valueOf((int) feetAndInch[0]));
			inchText.setText(Utils.convertToString(feetAndInch[1]));
		} else if (number != null) {
			shown = Utils.convertToString(number);
			text.setText(shown);
		}
	}

	@Override
	Intent getResult() {
		String result;
		if (feet) {
			String feetText = ((EditText) findViewById(R.id.value_feet)).getText().toString().trim();
			String inchText = ((EditText) findViewById(R.id.value_inches)).getText().toString().trim();
			// An empty box counts as 0, so feet "5" with empty inches gives "5.0,0.0".
			Float ft = Utils.convertToFloat(feetText.isEmpty() ? "0" : feetText);
			Float in = Utils.convertToFloat(inchText.isEmpty() ? "0" : inchText);
			// Inches must be below 12, so 5 ft 12 in has to be entered as 6 ft 0 in.
			if (ft == null || in == null || in >= 12) {
				MyDialog.dialog(this, getString(R.string.attention), getString(R.string.height_ob_msg));
				return null;
			}
			// Only when both boxes are empty is the value cleared; otherwise 5 and 11 give
			// "5.0,11.0".
			result = feetText.isEmpty() && inchText.isEmpty() ? "" : ft + "," + in;
		} else {
			// The text is returned as typed and is not parsed here.
			result = ((EditText) findViewById(R.id.value)).getText().toString().trim();
			// Unchanged text gives back the value as it came, not its rounded display.
			if (result.equals(shown)) {
				result = value;
			}
		}
		return new Intent().putExtra("value", result);
	}
}
