package com.veldenia.activity.input;

import java.util.Calendar;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.veldenia.R;

/**
 * Date and time editor (a reading's measuring time). "Value" is a Long of epoch milliseconds, or
 * none (now is shown); "done" returns the chosen minute as the long "value".
 */
public class InputDateTimeActivity extends InputActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContent(R.layout.date_time_input_activity, R.menu.date_time_input_activity);
		Calendar calendar = getDateValue();
		((DatePicker) findViewById(R.id.datePicker)).updateDate(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		TimePicker time = (TimePicker) findViewById(R.id.timePicker);
		// Follows the device's 12- or 24-hour setting.
		time.setIs24HourView(DateFormat.is24HourFormat(this));
		// setHour and setMinute need API level 23.
		time.setHour(calendar.get(Calendar.HOUR_OF_DAY));
		time.setMinute(calendar.get(Calendar.MINUTE));
	}

	@Override
	Intent getResult() {
		DatePicker date = (DatePicker) findViewById(R.id.datePicker);
		TimePicker time = (TimePicker) findViewById(R.id.timePicker);
		Calendar calendar = Calendar.getInstance();
		// clear zeroes the seconds and milliseconds, so a chosen 09:30 returns exactly
		// 09:30:00.000 and the seconds of the given value are dropped.
		calendar.clear();
		calendar.set(date.getYear(), date.getMonth(), date.getDayOfMonth(), time.getHour(),
				time.getMinute());
		return new Intent().putExtra("value", calendar.getTimeInMillis());
	}
}
