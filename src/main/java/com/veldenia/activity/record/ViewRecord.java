/*
 * Shows one body-composition reading held in a nine-slot string array, plus the current user's
 * name and profile photo, which are read from the local SQLite datastore. onCreate takes the array
 * and reading id from the intent extras or from saved state, fills the text views, and in "Record"
 * mode hides back, shows retake and readings, and enables the note. onResume hides the enclosing
 * tab bar and starts the asynchronous user lookup. Retake and readings, and back in Record mode,
 * write the note text to the reading row before the screen closes.
 */
package com.veldenia.activity.record;

import android.app.TabActivity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldenia.R;
import com.veldenia.activity.BaseActivityWithSynchronizeData;
import com.veldenia.common.MyDialog;
import com.veldenia.common.MyImageHelper;
import com.veldenia.common.MyNetworkHelper;
import com.veldenia.common.Utils;
import com.veldenia.db.BASqliteStoreHelper;
import com.veldenia.db.DataStoreHelper;
import com.veldenia.view.GroupReadings;
import com.cydenex.datastore.DataElement;
import com.cydenex.datastore.callback.StoreCallback;
import com.cydenex.datastore.exception.DatastoreException;
import com.cydenex.datastore.rest.JsonObjectElement;
import com.cydenex.datastore.sqlite.SqliteStore;

public class ViewRecord extends BaseActivityWithSynchronizeData implements View.OnClickListener{

	/**
	 * Result codes sent back with no data intent: retake reports 3 and readings reports 4.
	 */
	private static final int RESULT_RETAKE = 3;
	private static final int RESULT_GO_TO_READING = 4;
	Bundle extras = new Bundle();
	/**
	 * Slots read here: 0 weight, 1 fat %, 2 TBW %, 3 BMI, 4 muscle %, 5 bone weight, 6 date text,
	 * 7 BMI condition label, 8 note. The whole array is replaced by the one from extras or saved
	 * state.
	 */
	String[] data = new String[9];
	/**
	 * -1 means no reading id is known; it is then not saved, and the missing key restores -1.
	 */
	int readingId = -1;

	protected void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);
		
		if (data != null) {
			// A String[] is Serializable, so the getSerializable read and cast in onCreate return
			// this same array.
			outState.putStringArray("UserRecord", data);
		}
		if (readingId != -1) {
			outState.putInt("ReadingID", readingId);
		}
	}
	
	@Override
	protected void onUpdated() {
		
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // A fresh launch reads the intent extras; a recreated activity reads what
        // onSaveInstanceState stored.
        if (savedInstanceState == null) {
        	extras = getIntent().getExtras();
        	if (extras != null) {
        		this.data = extras.getStringArray("UserRecord");
        		this.readingId = extras.getInt("ReadingID", -1);
        	}
        } else {
        	// Each value is only taken when its key is present, so a missing key leaves the
        	// field's initial value.
        	if (savedInstanceState.getSerializable("UserRecord") != null) {
        		this.data = (String[])savedInstanceState.getSerializable("UserRecord");
        	}
        	if (savedInstanceState.getInt("ReadingID", -1) != -1) {
        		this.readingId = savedInstanceState.getInt("ReadingID", -1);
        	}
        }
                
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.view_record);
        
        // make the title text scrollable
        ((TextView) findViewById(R.id.title)).setSelected(true);
        
        TextView weight = (TextView) findViewById(R.id.weight);
        TextView fat = (TextView) findViewById(R.id.fat);
        TextView tbw = (TextView) findViewById(R.id.tbw);
        TextView bmi = (TextView) findViewById(R.id.bmi);
        TextView bmiCondition = (TextView) findViewById(R.id.b_c);
        TextView muscle = (TextView) findViewById(R.id.muscle);
        TextView bone = (TextView) findViewById(R.id.bone);
        // A null slot blanks its view instead of printing a label followed by "null".
        if (this.data[0] == null) {
        	weight.setText("");
        } else {
        	// The stored value is parsed to a float, converted to the device's weight unit, and
        	// the unit suffix is appended; slot 5 (bone) uses the same path.
        	weight.setText(Utils.getConvertedWeight(this, Utils.convertToFloat(this.data[0])) + Utils.getDeviceWeightUnit(this, true));
        }
        if (this.data[1] == null) {
        	fat.setText("");
        } else {
        	fat.setText("Fat " + this.data[1] + "%");
        }
        if (this.data[2] == null) {
        	tbw.setText("");
        } else {
        	tbw.setText("TBW " + this.data[2] + "%");
        }
        if (this.data[3] == null) {
        	bmi.setText("");
        	bmiCondition.setText("");
        } else {
        	bmi.setText(
        			"BMI " + 
        			this.data[3] + 
        			this.getString(R.string.bmi_unit));
        	// The condition in slot 7 shows only when slot 3 holds a BMI, wrapped in parentheses:
        	// a stored X is shown as "(X)".
        	bmiCondition.setText("(" + this.data[7] + ")");
        }
        if (this.data[4] == null) {
        	muscle.setText("");
        } else {
        	muscle.setText("MUS " + this.data[4] + "%");
        }
        if (this.data[5] == null) {
        	bone.setText("");
        } else {
        	bone.setText("Bone " + Utils.getConvertedWeight(this, Utils.convertToFloat(this.data[5])) + Utils.getDeviceWeightUnit(this, true));
        }
        TextView date = (TextView) findViewById(R.id.dt);
        date.setText(this.data[6]);
        EditText note = (EditText) findViewById(R.id.note);
        note.setText(this.data[8]);
        
        // set onclick listeners
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.retake).setOnClickListener(this);
        findViewById(R.id.readings).setOnClickListener(this);
        
        // In any mode other than "Record", the buttons and the note field keep the visibility and
        // enabled state the layout declares.
        String mode = this.getIntent().getStringExtra("Mode");
        if (mode.compareTo("Record") == 0) {
        	findViewById(R.id.back).setVisibility(View.GONE);
        	findViewById(R.id.retake).setVisibility(View.VISIBLE);
        	findViewById(R.id.readings).setVisibility(View.VISIBLE);
        	
            TextView textview = (TextView) findViewById(R.id.title);
            textview.setText(R.string.view_record_current);
            
            note.setEnabled(true);
        }
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	
    	// commit writes synchronously, so the flag is stored before onStop returns.
    	SharedPreferences settings = getSharedPreferences("CurrentUser", MODE_PRIVATE);
		SharedPreferences.Editor preferencesEditor = settings.edit();
		preferencesEditor.putBoolean("showofflinemessage", true);
		preferencesEditor.commit();
    }
    
    @Override
    public void onRestart() {
        super.onRestart();
        // Connectivity is checked again each time the screen comes back from the stopped state.
        MyNetworkHelper.checkNetwork(this);
    }
    
    @Override
    public void onResume() {
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	
		super.onResume();
		
		// When this screen is nested, its parent is cast to GroupReadings and the tab bar hidden
		// is the one owned by the TabActivity two levels up. These casts require that nesting.
		if (isChild()){
			GroupReadings parent = (GroupReadings)getParent();
            TabActivity grandpa = (TabActivity)parent.getParent();
            grandpa.getTabHost().getTabWidget().setVisibility(View.GONE);
		}
		
		SharedPreferences settings = getSharedPreferences("CurrentUser", MODE_PRIVATE);
		// 0 is the fallback when no user id is stored, and the lookup then runs with id 0.
		int userID = settings.getInt("UserID", 0);
		
		try {
			// get user data from datastore
			String email = Utils.getAccountEmail(this);
			SqliteStore store = DataStoreHelper.getInstance(this).getSqliteStore(email);
			store.readElement(userID, BASqliteStoreHelper.SCHEMA_USER, new StoreCallback() {
				@Override
				public void success(DataElement element, String resource) {
					
					final ImageView photo = (ImageView) findViewById(R.id.logo);
					// A missing or non-object user element shows the default icon and returns
					// before the name is set.
					if (element == null || !element.isObject()) {
						photo.setImageResource(R.drawable.icondefault);
						return;
					}
			            
					DataElement elem = element.asObjectElement().get("profile_pic");
					// If profile_pic is absent or not primitive, the photo keeps its current image
					// and only the name is filled.
					if (elem != null && elem.isPrimitive()) {
						final String path = elem.asPrimitiveElement().valueAsString();
						
						// first look in memory cache
						Bitmap bitmap = MyImageHelper.getBitmapFromMemoryCache(path);
						// On a memory-cache miss, both the gallery lookup and the custom lookup
						// run. The custom image wins when both return one.
						Bitmap explicitBitmap = null;
						Bitmap defaultBitmap = null;
						
						if (bitmap == null) {
							// An OutOfMemoryError during decoding leaves both bitmaps null, so
							// control falls through to the download.
							try {
								// then look in gallery
								defaultBitmap = MyImageHelper.getAndCacheGalleryBitmap(path);
								// then look for a custom image
								explicitBitmap = MyImageHelper.getAndCacheCustomBitmap(path);
							} catch (OutOfMemoryError err) {
								// ignore error
								err.printStackTrace();
							}
						}
						if (bitmap != null) {
							// found in memory
							photo.setImageBitmap(bitmap);
						} else if (explicitBitmap != null) {
							photo.setImageBitmap(explicitBitmap);
						} else if (defaultBitmap != null) {
							photo.setImageBitmap(defaultBitmap);
						} else {
							// finally download it in the background
							new Thread(new Runnable() {
								// The download runs on a worker thread, and its result or the
								// default icon is posted back with runOnUiThread because views may
								// only be touched on the UI thread.
								@Override public void run() {
									final Bitmap httpBitmap = MyImageHelper.getAndCacheHttpBitmap(path);
									if (httpBitmap != null) {
										runOnUiThread(new Runnable() {
											@Override public void run() {
												photo.setImageBitmap(httpBitmap);
											}
										});	
									} else {
										runOnUiThread(new Runnable() {
											@Override public void run() {
												photo.setImageResource(R.drawable.icondefault);
											}
										});
									}
								}
							}).start();
						}
					}

			            // user name
			            TextView name = (TextView) findViewById(R.id.name);
			            // Both first_name and last_name are read as primitives and joined with one
			            // space, giving "first last".
			            String fullName = 
			            		element.asObjectElement().get("first_name").asPrimitiveElement().valueAsString() +
			            		" " +
			            		element.asObjectElement().get("last_name").asPrimitiveElement().valueAsString(); 
			            name.setText(fullName);
				}
				
				@Override
				public void failure(DatastoreException t, String resource) {
					t.printStackTrace();
					// A datastore read failure shows the generic error dialog; the photo and name
					// keep their layout defaults.
					MyDialog.dialog(ViewRecord.this, 
							getString(R.string.attention), 
							getString(R.string.proceed_error));
				}
			});
		} catch (Exception ex) {
			// Exceptions raised while getting the email or store, or while starting the read, show
			// the same dialog.
			ex.printStackTrace();
			MyDialog.dialog(ViewRecord.this, 
					getString(R.string.attention), 
					getString(R.string.proceed_error));
		}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.view_record, menu);
        return true;
    }

	@Override
	public void onClick(View v) {
		
		// finish does not return from this method; the later id checks just do not match the back
		// button.
		if (v.getId() == R.id.back) {
			finish();
		}
		
		// The store is fetched on every click, before any id is compared.
		SqliteStore store = DataStoreHelper.getInstance(this).getSqliteStore();
		
		if (v.getId() == R.id.retake) {
			// An empty note field leaves slot 8 as it was, so clearing the text never wipes the
			// stored note. Slot 8 is then written either way.
			if (((EditText) findViewById(R.id.note)).getEditableText().toString().compareTo("") != 0) {
				this.data[8] = ((EditText) findViewById(R.id.note)).getEditableText().toString();
			}
			
			try {
    			JsonObjectElement elem = new JsonObjectElement();
    			// The update targets the reading id that came in with the extras; a failure is
    			// only printed and the screen still closes.
    			elem.set("id", this.readingId);
    			elem.set("note", this.data[8]);
    			store.updateElement(this.readingId, elem, BASqliteStoreHelper.SCHEMA_READING, null);
    		} catch (Exception ex) {
    			ex.printStackTrace();
    		}
			
			setResult(RESULT_RETAKE, null);
			
			// finish only schedules destruction, so the preference write below still runs.
			finish();
			
			SharedPreferences settings = getSharedPreferences("CurrentUser", MODE_PRIVATE);
			SharedPreferences.Editor preferencesEditor = settings.edit();
			preferencesEditor.putBoolean("showofflinemessage", false);
			preferencesEditor.commit();
		}
		
		// Same note save as retake, but the result code is 4.
		if (v.getId() == R.id.readings) {
			if (((EditText) findViewById(R.id.note)).getEditableText().toString().compareTo("") != 0) {
				this.data[8] = ((EditText) findViewById(R.id.note)).getEditableText().toString();
			}
			
			try {
    			JsonObjectElement elem = new JsonObjectElement();
    			elem.set("id", this.readingId);
    			elem.set("note", this.data[8]);
    			store.updateElement(this.readingId, elem, BASqliteStoreHelper.SCHEMA_READING, null);
    		} catch (Exception ex) {
    			ex.printStackTrace();
    		}
			
			setResult(RESULT_GO_TO_READING, null);
			
			finish();
			
			SharedPreferences settings = getSharedPreferences("CurrentUser", MODE_PRIVATE);
			SharedPreferences.Editor preferencesEditor = settings.edit();
			preferencesEditor.putBoolean("showofflinemessage", false);
			preferencesEditor.commit();
		}
	}
	
	/**
	 * Overrides default back button action.
	 */
    @Override
    public void onBackPressed() {
    	
    	String mode = this.getIntent().getStringExtra("Mode");
    	// Only Record mode saves the note on back; any other mode goes straight to the default
    	// back handling.
    	if (mode.compareTo("Record") == 0) {
	    	if (((EditText) findViewById(R.id.note)).getEditableText().toString().compareTo("") != 0) {
				this.data[8] = ((EditText) findViewById(R.id.note)).getEditableText().toString();
			}
			
	    	try {
    			SqliteStore store = DataStoreHelper.getInstance(this).getSqliteStore();
	    		JsonObjectElement elem = new JsonObjectElement();
    			elem.set("id", this.readingId);
    			elem.set("note", this.data[8]);
    			store.updateElement(this.readingId, elem, BASqliteStoreHelper.SCHEMA_READING, null);
    		} catch (Exception ex) {
    			ex.printStackTrace();
    		}
    	}
    	
    	// Default handling finishes the activity once the note update has been requested.
    	super.onBackPressed();
    }

}
