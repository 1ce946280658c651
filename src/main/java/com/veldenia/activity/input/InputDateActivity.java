package com.veldenia.activity.input;

import java.util.Calendar;

import android.content.Intent;
import android.os.Bundle;
import android.widget.DatePicker;

import com.veldenia.R;

/**
 * Date editor (birthday, target date). "Value" is a Long of epoch milliseconds, or none (today is
 * shown); "done" returns the chosen day as the long "value", keeping the given time of day.
 */
public class InputDateActivity extends InputActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContent(R.layout.date_input_activity, R.menu.date_input_activity);
		Calendar calendar = getDateValue();
		((DatePicker) findViewById(R.id.datePicker)).updateDate(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
	}

	@Override
	Intent getResult() {
		DatePicker picker = (DatePicker) findViewById(R.id.datePicker);
		// Starting from the given value keeps its time of day; only year, month and day are
		// replaced. DatePicker and Calendar months are both 0-based.
		Calendar calendar = getDateValue();
		calendar.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
		return new Intent().putExtra("value", calendar.getTimeInMillis());
	}
}
