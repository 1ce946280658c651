/*
 * Backs a list of Reading rows. The constructor reads the weight unit preference once. getView
 * turns each Reading into a row showing weight, BMI with its category, body fat, TBW, measuring
 * time and a note icon. refill swaps the rows in place in the list shared with the ArrayAdapter
 * superclass, so getItem sees the new data.
 */
package com.veldenia.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldenia.Object.Reading;
import com.veldenia.R;
import com.veldenia.common.Utils;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

public class RecordArrayAdapter extends ArrayAdapter<Reading> {
	private final Context context;
	private final List<Reading> values;
	private LayoutInflater mInflater;
	/**
	 * Unit id as a string, read only in the constructor, so a later preference change needs a new
	 * adapter to show.
	 */
	private String weightUnit;
	
	public RecordArrayAdapter(Context context, List<Reading> objects) {
		super(context, R.layout.list_reading, objects);
		this.context = context;
		this.values = objects;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// When no unit has been saved, the weight_default resource string is used instead.
		SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    	weightUnit = prefs.getString(context.getResources().getString(R.string.weight_key), 
    			context.getResources().getString(R.string.weight_default));
	}

	/**
	 * Changes the contents of the shared list rather than the reference, so the superclass sees
	 * the new rows; notifyDataSetChanged then makes the list redraw.
	 */
	public void refill(List<Reading> newList) {
		values.clear();
		values.addAll(newList);
		notifyDataSetChanged();
	}
	
	// Unit ids: 0 = lbs, 1 = kg, 2 = stone
	private String getWeightWithUnit(float weight, String unit) {
		String weightWithUnit = "";
		Float returnWeight;
		switch (Integer.valueOf(unit)) {
		case 0:
			returnWeight = Utils.getRoundedValue(weight * 2.2f);
			weightWithUnit = returnWeight + context.getResources().getString(R.string.lbs);
			break;
		case 1:
			returnWeight = Utils.getRoundedValue(weight);
			weightWithUnit = returnWeight + context.getResources().getString(R.string.kg);
			break;
		case 2:
			returnWeight = Utils.getRoundedValue(weight / 6.35026f);
			weightWithUnit = returnWeight + context.getResources().getString(R.string.st);
			break;
		}
		return weightWithUnit;
	}
	
	private boolean checkNull(Float value) {
		return value == null;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Reading reading = getItem(position);
		Integer previousReadingId = null;
		boolean canSet = true;
		
		if (convertView != null) {
			if (convertView.getTag() != null) {
				previousReadingId = (Integer) convertView.getTag();
			}
		}
		
		if (previousReadingId != null && reading.getId() == previousReadingId) {
			canSet = false;
		}
		
		if (reading != null && canSet) {
			convertView = mInflater.inflate(R.layout.list_reading, null);
			TextView weightView = (TextView) convertView.findViewById(R.id.weight);
			TextView bmiView = (TextView) convertView.findViewById(R.id.bmi);
			TextView fatView = (TextView) convertView.findViewById(R.id.fat);
			TextView bmiCondnView = (TextView) convertView.findViewById(R.id.bmi_condition);
			TextView tbwView = (TextView) convertView.findViewById(R.id.tbw);
			TextView dateView = (TextView) convertView.findViewById(R.id.date);
			
			convertView.setTag(reading.getId());
			
			if (checkNull(reading.getWeight()))
				weightView.setText("");
			else
				weightView.setText(getWeightWithUnit(reading.getWeight(), weightUnit));
			
			// A null BMI and a rounded BMI of zero or below both blank the value and its category
			// text.
			if (checkNull(reading.getBMI())) {
				bmiView.setText("");
				bmiCondnView.setText("");
			} else {
				float bmi = Utils.getRoundedValue(reading.getBMI());
				if (bmi > 0) {
					bmiView.setText(bmi + context.getResources().getString(R.string.bmi_unit));
					bmiCondnView.setText("(" + Utils.getBMICategory(context, bmi) + ")");
				} else {
					bmiView.setText("");
					bmiCondnView.setText("");
				}
			}
			
			// Body fat and TBW follow the same rule: null or a rounded value of zero or below
			// shows nothing, and otherwise the value gets a percent sign.
			if (checkNull(reading.getBodyFat()))
				fatView.setText("");
			else {
				float fat = Utils.getRoundedValue(reading.getBodyFat());
				if (fat > 0) {
					fatView.setText(fat + "%");
				} else
					fatView.setText("");
			}
			
			if (checkNull(reading.getTBW()))
				tbwView.setText("");
			else {
				float tbw = Utils.getRoundedValue(reading.getTBW());
				if (tbw > 0) {
					tbwView.setText(tbw + "%");
				} else
					tbwView.setText("");
			}
			
			// Formats in the device's default time zone with a 12-hour clock and AM/PM marker.
			SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy hh:mm aa");
			sdf.setTimeZone(TimeZone.getDefault());
			String stringTime = sdf.format(reading.getMeasuringTime());
			dateView.setText(stringTime);
			
			ImageView noteIcon = (ImageView) convertView.findViewById(R.id.icon_entry_note);
			noteIcon.setVisibility(reading.getOptionalNote() == null || reading.getOptionalNote().equals("") ? View.GONE : View.VISIBLE);
		}
		return convertView;
	}
	
	/**
	 * Maps 1 to "Jan" through 12 to "Dec"; any other number yields an empty string.
	 */
	private String getMonth(int month) {
		String monthName = "";
		switch (month) {
		case 1:
			monthName = "Jan";
			break;
		case 2:
			monthName = "Feb";
			break;
		case 3:
			monthName = "Mar";
			break;
		case 4:
			monthName = "Apr";
			break;
		case 5:
			monthName = "May";
			break;
		case 6:
			monthName = "Jun";
			break;
		case 7:
			monthName = "Jul";
			break;
		case 8:
			monthName = "Aug";
			break;
		case 9:
			monthName = "Sep";
			break;
		case 10:
			monthName = "Oct";
			break;
		case 11:
			monthName = "Nov";
			break;
		case 12:
			monthName = "Dec";
			break;
		}
		return monthName;
	}
	
	/**
	 * Builds a two-digit 12-hour time. Hour 13 with minute 5 gives "01:05 PM", hour 0 gives "12"
	 * with AM, and hour 12 gives "12" with PM.
	 */
	private String getTime(int hour, int minute) {
		String hh = "";
		String mm = "";
		String meridiem = "AM";
		if (hour >= 12) {
			meridiem = "PM";
			int pmHour = hour - 12;
			if (pmHour == 0) {
				hh = String.valueOf(12);
			} else {
				if (pmHour < 10) {
					hh = "0" + pmHour;
				} else
					hh = String.valueOf(pmHour);
			}
		} else {
			if (hour == 0) {
				hh = String.valueOf(12);
			} else {
				if (hour < 10) {
					hh = "0" + hour;
				} else
					hh = String.valueOf(hour);
			}
		}
		
		if (minute >= 10) {
			mm = String.valueOf(minute);
		} else {
			mm = "0" + String.valueOf(minute);
		}
			
		return hh + ":" + mm + " " + meridiem;
	}
}
