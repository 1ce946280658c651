/*
 * Lets the user pick a first and a last day, then loads the current user's readings measured
 * between them from the account's SQLite store and hands them, as one plain-text body, to
 * whichever mail app the user chooses. The picked days live in the from and to fields: onClick
 * fills them from date dialogs and reads them again when Next is pressed. Until both are set, Next
 * only shows a warning. toText writes the readings out in the device's weight unit.
 */
package com.veldenia.activity.record;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.DatePicker;
import android.widget.TextView;

import com.veldenia.R;
import com.veldenia.Object.Reading;
import com.veldenia.common.MyDialog;
import com.veldenia.common.Utils;
import com.veldenia.db.DataStoreHelper;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The "Period" screen of the readings tab: the user picks a from and a to date, and the current
 * user's readings in that period go to a mail app.
 */
public class SendEmail extends Activity implements OnClickListener {

	/**
	 * Null until the user picks a day, then that day's midnight, so the period begins at the first
	 * millisecond of the day.
	 */
	private Calendar from;
	/**
	 * Null until picked, then 23:59:59.999 of the picked day, so readings taken at any hour of the
	 * last day still fall inside the period.
	 */
	private Calendar to;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.period);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		findViewById(R.id.from).setOnClickListener(this);
		findViewById(R.id.to).setOnClickListener(this);
		findViewById(R.id.next).setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The tab bar is hidden only when this screen is a child of a group that is itself hosted
		// in a TabActivity, two levels up.
		if (isChild() && getParent().getParent() instanceof TabActivity)
			((TabActivity) getParent().getParent()).getTabHost().getTabWidget().setVisibility(View.GONE);
	}

	public void onClick(View view) {
		if (view.getId() == R.id.from || view.getId() == R.id.to) {
			final boolean isFrom = view.getId() == R.id.from;
			// Each click makes a new Calendar, so from and to never share one object; with a
			// shared one, setting the end day would move the start day too. It also opens the
			// picker on today.
			final Calendar day = Calendar.getInstance();
			new DatePickerDialog(isChild() ? getParent() : this, new DatePickerDialog.OnDateSetListener() {
				public void onDateSet(DatePicker picker, int year, int month, int dayOfMonth) {
					// set(year, month, day, hour, minute, second) leaves the milliseconds as
					// getInstance found them, so they are cleared on the next line to get an exact
					// midnight.
					day.set(year, month, dayOfMonth, 0, 0, 0);
					day.set(Calendar.MILLISECOND, 0);
					if (isFrom)
						from = day;
					else {
						day.set(Calendar.HOUR_OF_DAY, 23);
						day.set(Calendar.MINUTE, 59);
						day.set(Calendar.SECOND, 59);
						day.set(Calendar.MILLISECOND, 999);
						to = day;
					}
					((TextView) findViewById(isFrom ? R.id.fdate_value : R.id.tdate_value))
							.setText(DateFormat.getDateInstance().format(day.getTime()));
				}
			}, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH)).show();
		} else if (view.getId() == R.id.next) {
			// Both days are needed, and one day is enough for both: picking the 5th twice gives
			// 00:00:00.000 to 23:59:59.999 of the 5th.
			if (from == null || to == null) {
				MyDialog.dialog(this, getString(R.string.attention), getString(R.string.fill_all_field_msg));
				return;
			}
			try {
				// With no signed-in user the id falls back to 0.
				int userID = getSharedPreferences("CurrentUser", MODE_PRIVATE).getInt("UserID", 0);
				List<Reading> readings = Reading.getReadingWithUserWithinMeasureingTime(userID, from.getTime(), to.getTime(),
						DataStoreHelper.getInstance(this).getSqliteStore().getHelper().getConnectionSource());
				// An empty period gets a warning instead of an empty mail.
				if (readings.isEmpty()) {
					MyDialog.dialog(this, getString(R.string.attention), getString(R.string.no_readings_msg));
					return;
				}
				Intent email = new Intent(Intent.ACTION_SEND);
				email.setType("text/plain");
				email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.reading_title2));
				email.putExtra(Intent.EXTRA_TEXT, toText(readings));
				startActivity(Intent.createChooser(email, getString(R.string.email_intent_title)));
			} catch (Exception e) {
				// Any exception while reading the store or building the mail ends here, shown as a
				// dialog with the exception's message.
				MyDialog.dialog(this, getString(R.string.attention), e.getMessage());
			}
		}
	}

	/**
	 * Builds one block per reading, with a blank line after each: measuring time, weight converted
	 * and rounded to the device unit plus its abbreviation, body fat and TBW as percents, then
	 * BMI. The note follows only when it is non-empty. For example, 70 kg with the weight unit set
	 * to lbs becomes 154.0 followed by the lbs string.
	 */
	private String toText(List<Reading> readings) {
		String unit = Utils.getDeviceWeightUnit(this, true);
		DateFormat format = DateFormat.getDateTimeInstance();
		StringBuilder text = new StringBuilder();
		for (Reading reading : readings) {
			text.append(getString(R.string.m_time)).append(format.format(new Date(reading.getMeasuringTime())))
				.append('\n').append(getString(R.string.weight_des)).append(Utils.convertToString(Utils.getConvertedWeight(this, reading.getWeight()))).append(unit)
				.append('\n').append(getString(R.string.fat_des)).append(Utils.convertToString(reading.getBodyFat())).append('%')
				.append('\n').append(getString(R.string.tbw_des)).append(Utils.convertToString(reading.getTBW())).append('%')
				.append('\n').append(getString(R.string.bmi_des)).append(Utils.convertToString(reading.getBMI()));
			if (reading.getOptionalNote() != null && reading.getOptionalNote().length() > 0)
				text.append('\n').append(getString(R.string.entry_note)).append(reading.getOptionalNote());
			text.append("\n\n");
		}
		return text.toString();
	}
}
