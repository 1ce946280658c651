/*
 * Builds the settings tab. It loads a preference screen from XML, adds weight-unit and height-unit
 * lists built in code, and re-adds the screen's children in a fixed order so that each child's
 * position matches the PREFERENCE_INDEX constants. onPreferenceChange keeps the two units
 * compatible by calling setAssociation. setAssociation writes the partner unit into the "prefs"
 * file and rewrites the partner's summary, finding it by position. The account and device entries
 * open child screens through the parent tab group, and the banner opens a website. Stopping the
 * activity sets a flag in the "CurrentUser" file, and restarting it checks the network.
 */
package com.veldenia.activity.tab;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.TextView;

import com.veldenia.R;
import com.veldenia.activity.setting.Account;
import com.veldenia.activity.setting.Device;
import com.veldenia.common.MyNetworkHelper;
import com.veldenia.common.Utils;

public class TabSettings extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

	private ListPreference weightPreference;
	private ListPreference heightPreference;
	private Preference batteryLevel;
	private Preference account;
	private Preference associatedDevices;
	private SharedPreferences settings;

	/**
	 * Each value serves both as a setOrder value and as the child position passed to
	 * root.getPreference in setAssociation, so it must equal the place where onCreate adds that
	 * child.
	 */
	private static final int PREFERENCE_INDEX_ACCOUNT = 0;
	private static final int PREFERENCE_INDEX_WEIGHT = 1;
	private static final int PREFERENCE_INDEX_HEIGHT = 2;
	private static final int PREFERENCE_INDEX_ASSOCIATED_DEVICES = 3;
	private static final int PREFERENCE_INDEX_BATTERY_LEVEL = 4;

	/**
	 * These are entry indexes in the unit lists, and they are also compared against the parsed
	 * stored value. Feet and pounds are both 0, and meters and kilos are both 1.
	 */
	private static final int DIALOG_INDEX_FEET = 0;
	private static final int DIALOG_INDEX_METERS = 1;
	private static final int DIALOG_INDEX_POUNDS = 0;
	private static final int DIALOG_INDEX_KILOS = 1;
	private static final int DIALOG_INDEX_STONES = 2;

	/**
	 * These are the stored values that setAssociation writes. Each must parse to the DIALOG_INDEX
	 * with the same digit so that the switches on Integer.valueOf pick the right case.
	 */
	private static final String KEY_VALUE_FEET = "0";
	private static final String KEY_VALUE_METERS = "1";
	private static final String KEY_VALUE_POUNDS = "0";
	private static final String KEY_VALUE_KILOS = "1";
	private static final String KEY_VALUE_STONES = "2";
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Naming the file "prefs" makes these preferences share the file that onPreferenceChange
		// opens with getSharedPreferences("prefs", MODE_PRIVATE).
		getPreferenceManager().setSharedPreferencesName("prefs");
		addPreferencesFromResource(R.xml.preference);
		setContentView(R.layout.settings); 
		// Scrolling the title if it is too long.
    	TextView titleTv = (TextView)findViewById(R.id.title);
    	titleTv.setSelected(true);

		// Get a settings instance for managing the BAAS preferences. 
		settings = getPreferenceManager().getSharedPreferences();
		
		// Get our Preferences
		account = findPreference(getResources().getString(R.string.account_key));
		// The list is built with the parent activity as its context, the same parent that the
		// click handlers below cast to TabGroupActivity.
		weightPreference = new ListPreference(this.getParent()); 
		weightPreference.setTitle(R.string.weight_unit);
		weightPreference.setEntries(R.array.weight_unit); 
		weightPreference.setEntryValues(R.array.weight_unit_value);			
		// The default only applies if never stored before.
		weightPreference.setDefaultValue(getString(R.string.weight_default));		
		weightPreference.setDialogTitle(R.string.weight_title); 
		weightPreference.setKey(getResources().getString(R.string.weight_key)); 

		heightPreference = new ListPreference(this.getParent()); 
		heightPreference.setTitle(R.string.height_unit);
		heightPreference.setEntries(R.array.height_unit); 
		heightPreference.setEntryValues(R.array.height_unit_value);			
		heightPreference.setDefaultValue(getString(R.string.height_default));		
		heightPreference.setDialogTitle(R.string.height_title); 
		heightPreference.setKey(getResources().getString(R.string.height_key)); 

		associatedDevices = findPreference(getResources().getString(R.string.asso_dev_key));
		batteryLevel = findPreference(getResources().getString(R.string.battery_level_key));
		

		// root is the screen defined in XML, and after removeAll it holds only the five children
		// added below.
		PreferenceScreen			root	= (PreferenceScreen)findPreference(getResources().getString(R.string.preference_screen_key));
		
		// Remove/Show preferences
		root.removeAll();
		// Orders are set before adding, so the screen lists account, weight, height, devices and
		// battery level at positions 0 to 4.
		account.setOrder(PREFERENCE_INDEX_ACCOUNT);
		weightPreference.setOrder(PREFERENCE_INDEX_WEIGHT);
		heightPreference.setOrder(PREFERENCE_INDEX_HEIGHT);
		associatedDevices.setOrder(PREFERENCE_INDEX_ASSOCIATED_DEVICES);
		batteryLevel.setOrder(PREFERENCE_INDEX_BATTERY_LEVEL);
		root.addPreference(account);
		root.addPreference(weightPreference);
		root.addPreference(heightPreference);
		root.addPreference(associatedDevices);
		root.addPreference(batteryLevel);
		
		// The first summaries come from Utils, not from the lists' stored values, and this is the
		// same unit string that onPreferenceChange later compares against.
		weightPreference.setSummary(getString(R.string.current_unit) + Utils.getDeviceWeightUnit(this, false));
		heightPreference.setSummary(getString(R.string.current_unit) + Utils.getDeviceHeightUnit(this, false));		
		// Set up a listener whenever a key changes	
		weightPreference.setOnPreferenceChangeListener(this);
		heightPreference.setOnPreferenceChangeListener(this);
		
		// The battery level is shown as its stored string, or as the default resource when nothing
		// is stored under its key.
		String batLevel = settings.getString(getResources().getString(R.string.battery_level_key), getResources().getString(R.string.battery_level_default));
		batteryLevel.setSummary(batLevel);
		
		account.setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						// Opens the account screen inside the tab group under the "Account" tag,
						// and returns true to mark the click handled.
						Intent myIntent = new Intent(getParent(), Account.class);
						((TabGroupActivity)getParent()).startChildActivity("Account", myIntent);
						return true;
					}
				});
			
			associatedDevices.setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						Intent myIntent = new Intent(getParent(), Device.class);
						((TabGroupActivity)getParent()).startChildActivity("Device", myIntent);
						return true;
					}
				});
			
			/**
				Click event for the banner ad - opens the website in a browser
			*/
			findViewById(R.id.banner).setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					// Opens the website string resource with whatever app handles ACTION_VIEW for
					// that URI.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(getString(R.string.ba_website)));
					startActivity(intent);
				}
			});

	}
	
	/**
	 * Called with the chosen entry value string before the list stores it. For example, choosing
	 * kilos ("1") while height shows feet: the height key gets "1", the row at position 2 reads
	 * meters, and the height list's selection moves to index 1.
	 */
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Listener for whenever a key changes
		if (preference.getKey().equals(getResources().getString(R.string.weight_key))) {
			String weightUnit = (String)newValue; 
			String weightUnitString = "";
			String currentHeightUnitString = ""; 
			SharedPreferences sUnit = getSharedPreferences("prefs", MODE_PRIVATE);
			String heightUnit = sUnit.getString(getResources().getString(R.string.height_key), getResources().getString(R.string.height_default));
			currentHeightUnitString =  Utils.getDeviceHeightUnit(this, false);
			// Integer.valueOf throws NumberFormatException on a value that is not a number. A
			// number with no case leaves weightUnitString empty, so the summary shows only the
			// prefix.
			switch(Integer.valueOf(weightUnit)) 
			{
			case DIALOG_INDEX_POUNDS: 
				weightUnitString = getResources().getString(R.string.pounds); 
				// The partner is rewritten only when its displayed unit differs from the one
				// needed, so choosing pounds while height already shows feet stores nothing extra.
				if (currentHeightUnitString.compareTo(getResources().getString(R.string.feet)) != 0) {
					setAssociation(sUnit, heightUnit, R.string.height_key, R.string.height_default, KEY_VALUE_FEET, PREFERENCE_INDEX_HEIGHT);
					// Keeps the height list's checked entry in step with the value setAssociation
					// just stored.
					heightPreference.setValueIndex(DIALOG_INDEX_FEET); 
				}
				break; 
			case DIALOG_INDEX_KILOS: 
				weightUnitString = getResources().getString(R.string.kilos); 
				if (currentHeightUnitString.compareTo(getResources().getString(R.string.meters)) != 0) {
					setAssociation(sUnit, heightUnit, R.string.height_key, R.string.height_default, KEY_VALUE_METERS, PREFERENCE_INDEX_HEIGHT);
					heightPreference.setValueIndex(DIALOG_INDEX_METERS);
				}
				break;
			case DIALOG_INDEX_STONES: 
				weightUnitString = getResources().getString(R.string.stones); 
				// Stones pair with meters, the same as kilos.
				if (currentHeightUnitString.compareTo(getResources().getString(R.string.meters)) != 0) {
					setAssociation(sUnit, heightUnit, R.string.height_key, R.string.height_default, KEY_VALUE_METERS, PREFERENCE_INDEX_HEIGHT);
					heightPreference.setValueIndex(DIALOG_INDEX_METERS);
				}
				break; 
			}
			
			preference.setSummary(getString(R.string.current_unit)+weightUnitString);
		} else if (preference.getKey().equals(getResources().getString(R.string.height_key))) {
			String heightUnit = (String)newValue;
			String heightUnitString = ""; 
			String currentWeightUnitString = ""; 
			SharedPreferences sUnit = getSharedPreferences("prefs", MODE_PRIVATE); 
			String weightUnit = sUnit.getString(getResources().getString(R.string.weight_key), getResources().getString(R.string.weight_default));
			currentWeightUnitString =  Utils.getDeviceWeightUnit(this, false);
			switch(Integer.valueOf(heightUnit)) 
			{
			case DIALOG_INDEX_FEET: 
				heightUnitString = getResources().getString(R.string.feet); 
				if (currentWeightUnitString.compareTo(getResources().getString(R.string.pounds)) != 0) {
					setAssociation(sUnit, weightUnit, R.string.weight_key, R.string.weight_default, KEY_VALUE_POUNDS, PREFERENCE_INDEX_WEIGHT);	
					weightPreference.setValueIndex(DIALOG_INDEX_POUNDS);
				}
				break; 
			case DIALOG_INDEX_METERS:
				heightUnitString = getResources().getString(R.string.meters); 
				// Unlike the other cases, this tests for equality, so choosing meters forces kilos
				// only when weight is pounds, and a stones weight stays stones.
				if (currentWeightUnitString.compareTo(getResources().getString(R.string.pounds)) == 0) {
					setAssociation(sUnit, weightUnit, R.string.weight_key, R.string.weight_default, KEY_VALUE_KILOS, PREFERENCE_INDEX_WEIGHT);
					weightPreference.setValueIndex(DIALOG_INDEX_KILOS); 
				}
				break;
			}
			preference.setSummary(getString(R.string.current_unit)+heightUnitString);
		} 
		
		// Returning true lets the list store newValue, and the summary above already shows it.
		return true;
	}
	
	/**
	 * Writes newUnit under the unitKey key and refreshes the summary of the child at prefIndex
	 * on the root screen. prefIndex is a position among the root children, which holds only
	 * because onCreate re-adds them in PREFERENCE_INDEX order. currUnit is shown only when
	 * unitKey is neither the weight nor the height key.
	 */
	private void setAssociation(SharedPreferences sUnit, String currUnit, int unitKey, int defaultUnit, String newUnit, int prefIndex) {
		
		// The currUnit is what is currently set for that unit and 
		// newUnit is the new unit
		SharedPreferences.Editor spe = sUnit.edit();
		// Set the new unit
		spe.putString(getResources().getString(unitKey), newUnit);
		// commit writes synchronously, so the read below sees newUnit.
		spe.commit(); 
		// Get the root
		PreferenceScreen root = (PreferenceScreen) findPreference(getResources().getString(R.string.preference_screen_key));
		// Get the preference we are changing
		Preference p =root.getPreference(prefIndex);
		String newUnitString = currUnit; 
		// For the weight and height keys the label is rebuilt from the value just stored, so "1"
		// under the height key gives meters.
		if (unitKey == R.string.weight_key)
			newUnitString = getWeightUnit(sUnit.getString(getResources().getString(unitKey), getResources().getString(defaultUnit)));
		else if (unitKey == R.string.height_key)
			newUnitString = getHeightUnit(sUnit.getString(getResources().getString(unitKey), getResources().getString(defaultUnit)));
		// Set the summary to the new unit
		p.setSummary(getString(R.string.current_unit)+newUnitString);		
	}
	
	/**
	 * Maps a stored weight value to its label: "0" gives pounds, "1" gives kilos and "2" gives
	 * stones. Any other number gives an empty string, and a non-number throws
	 * NumberFormatException.
	 */
	private String getWeightUnit(String unit){
		String weightUnit="";
		switch(Integer.valueOf(unit))
		{
		case DIALOG_INDEX_POUNDS:
			weightUnit=getResources().getString(R.string.pounds);
			break;
		case DIALOG_INDEX_KILOS:
			weightUnit=getResources().getString(R.string.kilos);
			break;
		case DIALOG_INDEX_STONES:
			weightUnit=getResources().getString(R.string.stones);
			break;
		}
		return weightUnit;
	}
	
	/**
	 * Maps "0" to feet and "1" to meters. Any other number gives an empty string.
	 */
	private String getHeightUnit(String unit){
		String heightUnit="";
		switch(Integer.valueOf(unit))
		{
		case DIALOG_INDEX_FEET:
			heightUnit=getResources().getString(R.string.feet);
			break;
		case DIALOG_INDEX_METERS:
			heightUnit=getResources().getString(R.string.meters);
			break;
		}
		return heightUnit;
	}
	
	@Override
	public void onResume() {
		/*
		 * Setting proper screen orientation. We only want to support Portrait
		 */
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// The portrait request is made before super.onResume runs, on every resume.
		super.onResume();
	}
	
	/**
	 * Store the show-offline-message flag in shared preferences.
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop(){
		super.onStop(); 

	    // We need an Editor object to make preference changes.
	    SharedPreferences settings = getSharedPreferences("CurrentUser", MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    // The flag is set to true on every stop, whatever it held before.
	    editor.putBoolean("showofflinemessage", true);
	    // Commit the edits!
	    editor.commit();
	}
	
	/**
	 * Called when the activity comes back after being stopped. Checks the network
	 * so the error message is shown when there is no connection.
	 */
	@Override
	public void onRestart(){
		super.onRestart();
		// The network check runs each time the activity returns from the stopped state, after the
		// superclass restart.
		MyNetworkHelper.checkNetwork(this);
	}
}
