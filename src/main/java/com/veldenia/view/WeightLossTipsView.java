/*
 * Shows a randomly chosen tip from the tips string array. Once showTips runs, it swaps in another
 * random tip every five seconds while the text view is visible. The constructor loads the array
 * and inflates the layout into this view, and a java.util.Timer drives the rotation until
 * cancelTipsTimer stops it.
 */
package com.veldenia.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldenia.R;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class WeightLossTipsView extends RelativeLayout {
	private String[] tips;
	private static final int WEIGHT_LOSS_INTERVAL = 5000;
	private static final int POOL_SIZE = 10;
	private Timer timer;

	public WeightLossTipsView(Context context) {
		this(context, null);
	}

	public WeightLossTipsView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WeightLossTipsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setTips(getResources().getStringArray(R.array.tips));
		inflate(getContext(), R.layout.weight_loss_tips, this);
	}
	
	/**
	 * Each call cancels the Timer of an earlier call before it creates a new one.
	 */
	public void showTips() {
		TextView tipsContent = (TextView) findViewById(R.id.tips_content);
		if (tipsContent != null)
			tipsContent.setText(getTips());
		if (timer != null)
			timer.cancel();
		timer = new Timer();
		// Timer callbacks run on the timer's own thread, so the text change is posted to the
		// Activity's UI thread. The first change comes 5000 ms after the call, then one every 5000
		// ms.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				((Activity) getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    	TextView tipsContent = (TextView) findViewById(R.id.tips_content);
        				if (tipsContent != null) {
        					if (tipsContent.getVisibility() == View.VISIBLE) {
        						tipsContent.setText(getTips());
    						}
        				}
                    }
                });
				timer.purge();
			}
		}, WEIGHT_LOSS_INTERVAL, WEIGHT_LOSS_INTERVAL);
	}

	/**
	 * Requires an earlier showTips call, since timer is null until then.
	 */
	public void cancelTipsTimer() {
		timer.cancel();
	}

	/**
	 * Picks uniformly from the array; an empty array makes nextInt throw IllegalArgumentException.
	 */
	public String getTips() {
		String[] tipsList = getTipsList();
		Random rand = new Random();
		return tipsList[rand.nextInt(tipsList.length)];
	}

	public String[] getTipsList() {
		return tips;
	}

	public void setTips(String[] tips) {
		this.tips = tips;
	}
}
