/*
 * Hosts the app's five bottom tabs, in this order: users, measures, readings, graphs and settings.
 * Each tab launches its own activity by intent. The launching intent can choose the starting tab,
 * and switchTab lets other code change tabs later by index. On destroy it sets the offline-message
 * flag in the CurrentUser preferences back to true.
 */
package com.veldenia.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TabHost;
import android.widget.TextView;

import com.veldenia.R;
import com.veldenia.activity.tab.TabGraphs;
import com.veldenia.activity.tab.TabMeasure;
import com.veldenia.common.MyNetworkHelper;
import com.veldenia.view.GroupReadings;
import com.veldenia.view.GroupSettings;
import com.veldenia.view.GroupUsers;

public class Main extends TabActivity {
	int tabNumber;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyNetworkHelper.checkNetwork(Main.this);

		setContentView(R.layout.main);
		// Index of the tab shown first; with no "Tabnum" extra it defaults to 0, the users tab.
		tabNumber = getIntent().getIntExtra("Tabnum", 0);
		TabHost tabHost = refreshTab();
		tabHost.setCurrentTab(tabNumber);
	}

	/**
	 * Tabs are indexed in the order added here (0 users, 1 measures, 2 readings, 3 graphs, 4
	 * settings), so reordering these blocks changes what every tab index refers to.
	 */
	private TabHost refreshTab() {
		Resources res = getResources(); // Resource object to get Drawables
		TabHost tabHost = getTabHost(); // The activity TabHost
		TabHost.TabSpec spec; // Resusable TabSpec for each tab
		Intent intent; // Reusable Intent for each tab

		// Create an Intent to launch an Activity for the tab (to be reused)
		intent = new Intent().setClass(this, GroupUsers.class);

		spec = tabHost
				.newTabSpec("users")
				.setIndicator(getResources().getString(R.string.user),
						res.getDrawable(R.drawable.user)).setContent(intent);
		tabHost.addTab(spec);

		// Do the same for the other tabs
		intent = new Intent().setClass(this, TabMeasure.class);
		spec = tabHost
				.newTabSpec("measures")
				.setIndicator(getResources().getString(R.string.measure),
						res.getDrawable(R.drawable.measure)).setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, GroupReadings.class);
		spec = tabHost
				.newTabSpec("readings")
				.setIndicator(getResources().getString(R.string.readings),
						res.getDrawable(R.drawable.readings))
				.setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, TabGraphs.class);
		spec = tabHost
				.newTabSpec("graphs")
				.setIndicator(getResources().getString(R.string.graphs),
						res.getDrawable(R.drawable.graphs)).setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, GroupSettings.class);
		spec = tabHost
				.newTabSpec("settings")
				.setIndicator(getResources().getString(R.string.settings),
						res.getDrawable(R.drawable.settings))
				.setContent(intent);
		tabHost.addTab(spec);

		// The default strip is turned off, and the loop then gives each tab the bottom-bar
		// background and white title text.
		tabHost.getTabWidget().setStripEnabled(false);

		// Initially, set backgrounds for all tabs like that
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			tabHost.getTabWidget().getChildAt(i)
					.setBackgroundResource(R.drawable.bottombar);
			((TextView) tabHost.getTabWidget().getChildAt(i)
					.findViewById(android.R.id.title)).setTextColor(Color
					.parseColor("#ffffff"));
		}

		return tabHost;
	}

	/**
	 * Uses the same index order as refreshTab; for example, 2 selects the readings tab.
	 */
	public void switchTab(int tab) {
		getTabHost().setCurrentTab(tab);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Sets "showofflinemessage" to true in CurrentUser; commit writes it synchronously.
		SharedPreferences settings = getSharedPreferences(
				"CurrentUser", MODE_PRIVATE);
		SharedPreferences.Editor preferencesEditor = settings.edit();
		preferencesEditor.putBoolean("showofflinemessage", true);
		preferencesEditor.commit();
	}
}
