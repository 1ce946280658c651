/*
 * Collects the fields of a new body-composition reading in a list and stores them for the current
 * user. onResume rebuilds the list from the eight nullable fields. Tapping a row starts an input
 * activity with the row position as the request code, and onActivityResult writes the returned
 * text into the matching field before the next onResume redraws it. Save requires a measuring
 * date, builds a Reading linked to the User found by the "UserID" preference, and adds it through
 * the SQLite store for the account email. The lifecycle callbacks and both buttons write the
 * shared "showofflinemessage" flag.
 */
package com.veldenia.activity.record;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.veldenia.Object.Reading;
import com.veldenia.Object.User;
import com.veldenia.R;
import com.veldenia.activity.input.InputDateTimeActivity;
import com.veldenia.activity.input.InputFloatActivity;
import com.veldenia.activity.input.InputStringActivity;
import com.veldenia.common.MyDialog;
import com.veldenia.common.MyNetworkHelper;
import com.veldenia.common.Utils;
import com.veldenia.db.DataStoreHelper;
import com.veldenia.view.EditListAdapter;
import com.cydenex.datastore.sqlite.SqliteStore;

import java.text.SimpleDateFormat;

public class AddRecord extends Activity implements OnClickListener{
	ListView listView;
	/**
	 * Each value stays null until the user enters one, and null shows as a blank cell in the list.
	 */
	private Float weight;
	private Float fat;
	private Float bmi;
	private Float tbw;
	private Float bone;
	private Float muscle;
	/**
	 * Measuring time in epoch milliseconds. Both null and 0 display as no date.
	 */
	private Long date;
	private String note;
	/**
	 * These constants are both list row positions, in the same order as listData in onResume, and
	 * request codes. Reordering one set without the other routes results to the wrong field.
	 */
	public static final int WEIGHT = 0;
	public static final int FAT = 1;
	public static final int TBW = 2;
	public static final int BMI = 3;
	public static final int MUSCLE = 4;
	public static final int BONE = 5;
	public static final int DATE = 6;
	public static final int NOTE = 7;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_record);
		this.findViewById(R.id.cancel).setOnClickListener(this);
		this.findViewById(R.id.save).setOnClickListener(this);
		listView = (ListView)this.findViewById(R.id.list);
		TextView title = (TextView) this.findViewById(R.id.title);
		title.setSelected(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.add_record, menu);
		return true;
	}
	
	@Override
	public void onClick(View arg0) {
		if(arg0.getId()==R.id.cancel)
		{
			SharedPreferences settings=getSharedPreferences("CurrentUser", Context.MODE_PRIVATE);
		    SharedPreferences.Editor preferencesEditor=settings.edit();
		    preferencesEditor.putBoolean("showofflinemessage", false);
			preferencesEditor.commit();
			finish(); 
		}
		if(arg0.getId()==R.id.save)
		{
			// new reading
			SharedPreferences settings=getSharedPreferences("CurrentUser", Context.MODE_PRIVATE);
			// With no stored "UserID" the user lookup uses 0.
			int userid = settings.getInt("UserID",0);
			String email = Utils.getAccountEmail(this);
			// Becomes true when any of the eight fields holds a value. The else-if chain stops at
			// the first non-null field.
			boolean haveAttribute = false;
			if(weight!=null)
				haveAttribute = true;
			else if(fat!=null)
				haveAttribute = true;
			else if(tbw!=null)
				haveAttribute = true;
			else if(bmi!=null)
				haveAttribute = true;
			else if(muscle!=null)
				haveAttribute = true;
			else if(bone!=null)
				haveAttribute = true;
			else if(date!=null)
				haveAttribute = true;
			else if(note!=null)
				haveAttribute = true;
			
			   
			// A non-null date already sets haveAttribute, so the first dialog appears only when
			// every field is null; otherwise the date check decides. For example, entering only a
			// weight fails on the missing date.
			if(!haveAttribute) {
				MyDialog.dialog(this, getString(R.string.attention), getString(R.string.fill_one_field_msg));
			}else if(date==null) {
				MyDialog.dialog(this, getString(R.string.attention), getString(R.string.fill_date_msg));
			}else {
				try{
					// Any exception from opening the store, looking up the user or adding the
					// reading is caught below, which keeps the screen open and shows an error
					// dialog.
					SqliteStore store = DataStoreHelper.getInstance(this).getSqliteStore(email);
					User user = User.getUserWithId(store.getHelper().getConnectionSource(), userid);
					Reading reading = new Reading();
					reading.setStackMobId("");
					reading.setModifiedDate(System.currentTimeMillis());
					reading.setUser(user);
					reading.setMeasuringTime(date);
					reading.setOptionalNote(note);
					// Only weight and bone go through unit conversion. Fat, TBW, BMI and muscle
					// are stored as entered.
					reading.setWeight(Utils.getWeightInDefaultUnit(this, weight)); // convert to the default unit
					reading.setBodyFat(fat);
					reading.setTBW(tbw);
					reading.setBMI(bmi);
					reading.setMuscle(muscle);
					reading.setBone(Utils.getWeightInDefaultUnit(this, bone)); // convert to the default unit
					Reading.addReading(this, store.getHelper().getConnectionSource(), reading);
					
					// The flag is cleared only after a successful add.
					SharedPreferences.Editor preferencesEditor=settings.edit();
				    preferencesEditor.putBoolean("showofflinemessage", false);
					preferencesEditor.commit();
					  
					finish(); 
				}
				catch(Exception e) {
					e.printStackTrace();
					MyDialog.dialog(this, getString(R.string.attention), getString(R.string.proceed_error));
				}
			}		
		}
	}
	
	@Override
	public void onBackPressed() {
		// finish() only schedules the close, so the preference write below still runs before the
		// activity goes away.
		finish();
		SharedPreferences settings=getSharedPreferences("CurrentUser", Context.MODE_PRIVATE);
	    SharedPreferences.Editor preferencesEditor=settings.edit();
	    preferencesEditor.putBoolean("showofflinemessage", false);
		preferencesEditor.commit();
	}
	
	@Override
	public void onStop(){
	   super.onStop(); 
	   // This is written on every stop, including after finish(). onDestroy then writes false
	   // again, so the value left after closing is false.
	   SharedPreferences settings=getSharedPreferences("CurrentUser", Context.MODE_PRIVATE);
 	   SharedPreferences.Editor preferencesEditor=settings.edit();
 	   preferencesEditor.putBoolean("showofflinemessage", true);
	   preferencesEditor.commit();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		SharedPreferences settings=getSharedPreferences("CurrentUser", Context.MODE_PRIVATE);
	    SharedPreferences.Editor preferencesEditor=settings.edit();
	    preferencesEditor.putBoolean("showofflinemessage", false);
		preferencesEditor.commit();
	}
	
	@Override
	public void onRestart(){
		super.onRestart();
		// Runs only when the activity returns from the stopped state, not on its first start.
		MyNetworkHelper.checkNetwork(this);
	}
	
	@Override
	public void onResume(){
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    super.onResume();
	    // Row labels in the same order as the position constants.
	    final String listData[] = {getResources().getString(R.string.weight),
				getResources().getString(R.string.fat),
				getResources().getString(R.string.tbw),
				getResources().getString(R.string.bmi),
				getResources().getString(R.string.muscle),
				getResources().getString(R.string.bone),
				getResources().getString(R.string.date),
				getResources().getString(R.string.note)};
		String dateStr = "";
		// A null or 0 date gives an empty date cell.
		if(date != null && date != 0) {
			// The pattern gives day, abbreviated month, year and 12-hour time with an AM/PM
			// marker, in the default locale.
			SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy hh:mm aa");
			dateStr = sdf.format(date);
		}
		String fieldVal[] = {Utils.convertToString(weight),
				Utils.convertToString(fat),
				Utils.convertToString(tbw),
				Utils.convertToString(bmi),
				Utils.convertToString(muscle),
				Utils.convertToString(bone),
				dateStr, 
				note};
		// A new adapter is set on every resume. Android delivers onActivityResult before onResume,
		// so values it writes appear here.
		listView.setAdapter(new EditListAdapter(this, 1, listData, fieldVal));
	
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
				Intent mIntent;
				switch(position) {
					// Each numeric row sends its label with a unit, the current value as text if
					// there is one, and a "Type" tag. For example, fat 18.0 gives Field "<fat
					// label> (%)" and Value "18.0".
					case WEIGHT: mIntent = new Intent(getApplicationContext(), InputFloatActivity.class);
							mIntent.putExtra("Field", listData[position]+" ("+Utils.getDeviceWeightUnit(AddRecord.this, true)+")");
							// When the field is null, no "Value" extra is added.
							if(weight!=null)
								mIntent.putExtra("Value", ""+String.valueOf(weight));
							mIntent.putExtra("Type", "weight");
							startActivityForResult(mIntent, WEIGHT);
							break;
					case FAT: mIntent = new Intent(getApplicationContext(), InputFloatActivity.class);
							mIntent.putExtra("Field", listData[position]+" ("+ "%" +")");
							if(fat!=null)
								mIntent.putExtra("Value", ""+String.valueOf(fat));
							mIntent.putExtra("Type", "fat");
							startActivityForResult(mIntent,FAT );
							break;
					case TBW: mIntent = new Intent(getApplicationContext(), InputFloatActivity.class);
							mIntent.putExtra("Field", listData[position]+" ("+ "%" +")");
							if(tbw!=null)
								mIntent.putExtra("Value", ""+String.valueOf(tbw));
							mIntent.putExtra("Type", "tbw");
							startActivityForResult(mIntent,TBW );
							break;
					case BMI: mIntent = new Intent(getApplicationContext(), InputFloatActivity.class);
							mIntent.putExtra("Field", listData[position]+" ("+ getString(R.string.bmi_unit) +")");
							if(bmi!=null)
								mIntent.putExtra("Value", ""+String.valueOf(bmi));
							mIntent.putExtra("Type", "bmi");
							startActivityForResult(mIntent, BMI);
							break;
					case MUSCLE: mIntent = new Intent(getApplicationContext(), InputFloatActivity.class);
							mIntent.putExtra("Field", listData[position]+" ("+ "%" +")");
							if(muscle!=null)
								mIntent.putExtra("Value", ""+String.valueOf(muscle));
							mIntent.putExtra("Type", "muscle");
							startActivityForResult(mIntent, MUSCLE);
							break;
					case BONE: mIntent = new Intent(getApplicationContext(), InputFloatActivity.class);
							// Bone uses the device weight unit, like weight, which matches its
							// conversion on save.
							mIntent.putExtra("Field", listData[position]+" ("+ Utils.getDeviceWeightUnit(AddRecord.this, true) +")");
							if(bone!=null)
								mIntent.putExtra("Value", ""+String.valueOf(bone));
							mIntent.putExtra("Type", "bone");
							startActivityForResult(mIntent, BONE);
							break;
					case DATE: mIntent = new Intent(getApplicationContext(), InputDateTimeActivity.class);
							mIntent.putExtra("Field", listData[position]);
							// date may be null here, in which case a null Long is put as the
							// extra.
							mIntent.putExtra("Value",date);
							startActivityForResult(mIntent, DATE);
							break;
					case NOTE: mIntent = new Intent(getApplicationContext(), InputStringActivity.class);
							mIntent.putExtra("Field", listData[position]);
							mIntent.putExtra("Value",note);
							startActivityForResult(mIntent, NOTE);
							break;
				}
			}

		});

	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
		case WEIGHT : if(resultCode == Activity.RESULT_OK) {
						// An empty string clears the field. Any other result, including a missing
						// extra, is passed to Utils.convertToFloat.
						String val = data.getStringExtra("value");
						if(val != null && val.compareTo("")==0)
							weight = null;
						else
							weight= Utils.convertToFloat(val);
					}
					break;
		case FAT : if(resultCode == Activity.RESULT_OK) {
						String val = data.getStringExtra("value");
						if(val != null && val.compareTo("")==0) 
							fat = null;
						else
							fat= Utils.convertToFloat(val);
					}
					break;
		case TBW : if(resultCode == Activity.RESULT_OK) {
						String val= data.getStringExtra("value");
						if(val != null && val.compareTo("")==0)
							tbw = null;
						else
							tbw= Utils.convertToFloat(val);
					}
					break;
		case BMI : if(resultCode == Activity.RESULT_OK) {
						String val = data.getStringExtra("value");
						if(val != null && val.compareTo("")==0)
							bmi = null;
						else
							bmi = Utils.convertToFloat(val);
					}
					break;
		case MUSCLE : if(resultCode == Activity.RESULT_OK) {
						String val = data.getStringExtra("value");
						if(val != null && val.compareTo("")==0)
							muscle = null;
						else
							muscle = Utils.convertToFloat(val);
					}
					break;
		case BONE : if(resultCode == Activity.RESULT_OK) {
						String val= data.getStringExtra("value");
						if(val != null && val.compareTo("")==0)
							bone = null;
						else
							bone= Utils.convertToFloat(val);
					}
					break;
		case DATE: if(resultCode == Activity.RESULT_OK) {
						// A result without a "value" extra yields 0. onResume shows it as blank,
						// but date is then non-null.
						date= data.getLongExtra("value", 0);
					}
					break;
		case NOTE: if(resultCode == Activity.RESULT_OK) {
						// Sets note to null when the extra is absent.
						note = data.getStringExtra("value");
					}
					break;
		}
	}
}
