/*
 * Glance panel showing current weight, target weight and days left to a target date. Its
 * glance_weight layout is added in onFinishInflate, which runs when this view is inflated from
 * XML. The setters look up their text views by id, so they work only after that step. Each weight
 * setter appends the unit suffix read from preferences at call time, without converting the
 * number.
 */
package com.veldenia.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldenia.R;
import com.veldenia.common.DateUtils;

import java.util.Date;

public class WeightView extends RelativeLayout {
	public WeightView(Context context) {
		this(context, null);
	}

	public WeightView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WeightView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		inflate(getContext(), R.layout.glance_weight, this);
	}

	public void setWeight(Float weight) {
		if (weight != null) {
			TextView weightText = (TextView) this.findViewById(R.id.glance_user_weight);
			weightText.setText(weight + getWeightUnit());
		}
	}
	
	public void setTargetWeight(Float targetWeight) {
		if (targetWeight != null) {
			TextView targetWeightText = (TextView) this.findViewById(R.id.glance_target_weight);
			targetWeightText.setText(targetWeight + getWeightUnit());
		}
	}
	
	/**
	 * The day count comes from DateUtils.dayDifference between the target and the current time; a
	 * null date leaves the text unchanged.
	 */
	public void setDatesLeft(Date targetDate) {
		if (targetDate != null) {
			Date currentDate = new Date(System.currentTimeMillis());
			int difference = DateUtils.dayDifference(targetDate, currentDate);
			TextView datesLeft = (TextView) this.findViewById(R.id.days_left);
			datesLeft.setText(difference + " " + getContext().getString(R.string.glance_days));
		}
	}
	
	// Unit ids: 0 = lbs, 1 = kg, 2 = stone
	private String getWeightUnit() {
		String weightUnitStr = "";
		SharedPreferences prefs = getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    	String unit = prefs.getString(getContext().getResources().getString(R.string.weight_key), 
    			getContext().getResources().getString(R.string.weight_default));
    	switch (Integer.valueOf(unit)) {
    	case 0:
    		weightUnitStr = getContext().getString(R.string.lbs);
    		break;
    	case 1:
    		weightUnitStr = getContext().getString(R.string.kg);
    		break;
    	case 2:
    		weightUnitStr = getContext().getString(R.string.st);
    		break;
    	}
    	return weightUnitStr;
	}
}
