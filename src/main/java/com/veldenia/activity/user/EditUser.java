/*
 * Lets the signed-in user edit a stored profile: name, gender, photo, birthday, height, target
 * weight, target date and an athlete flag. onCreate loads the user whose id is in the CurrentUser
 * preferences and fills the views and fields. onResume lists the numeric and date fields in a
 * ListView whose rows open input activities, and onActivityResult writes their answers back into
 * the fields, which the next onResume shows. A new photo comes from the camera or a picker, is
 * cropped into saveImage, and is written as a new PNG in the photo folder when Done is pressed,
 * just before the user is updated. The fields are carried across activity recreation through the
 * instance-state bundle.
 */
package com.veldenia.activity.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.veldenia.Object.LoginAccount;
import com.veldenia.Object.User;
import com.veldenia.R;
import com.veldenia.activity.input.InputDateActivity;
import com.veldenia.activity.input.InputFloatActivity;
import com.veldenia.activity.input.InputToggleButtonActivity;
import com.veldenia.common.AppData;
import com.veldenia.common.MyDialog;
import com.veldenia.common.MyImageHelper;
import com.veldenia.common.MyNetworkHelper;
import com.veldenia.common.Utils;
import com.veldenia.db.DataStoreHelper;
import com.veldenia.view.EditListAdapter;
import com.cydenex.datastore.sqlite.SqliteStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EditUser extends Activity implements View.OnClickListener {
	
	/**
	 * Request codes for startActivityForResult in one shared switch; codes 2 to 6 double as list
	 * positions plus two, so row p launches with code p + 2 and its text goes in fieldValue[code -
	 * 2].
	 */
	public static final int CAMERA_REQUEST_CODE = 0;
	public static final int GALLERY_REQUEST_CODE = 1;
	public static final int BIRTHDAY = 2;
	public static final int HEIGHT = 3;
	public static final int TARGET_WEIGHT = 4;
	public static final int TARGET_DATE = 5;
	public static final int ATHLETE_MODE = 6;
	
	/**
	 * Bare file name, with no folder, of the pending camera photo; it is kept in the saved state
	 * so the result handler can still find the file after the activity is recreated.
	 */
	private String cameraPhotoPath = "";
	private String photoPath;
	private String firstName;
	private String lastName;
	private String gender;
	/**
	 * Millisecond times; null or 0 both mean not set and leave the list row blank.
	 */
	private Long birthday;
	private Long targetDate;
	private Boolean athlete = false;
	/**
	 * targetWeight holds the value in the device unit from Utils.getConvertedWeight; height and
	 * targetWeight are turned into default units only when Done saves them.
	 */
	private Float height; 
	private Float targetWeight; 
	
	int userId;
	ListView listView;
	float orientation;
	Uri outputFileUri;
	/**
	 * Cropped, merged photo picked in this session; while null the stored picture is kept on save.
	 */
	Bitmap saveImage = null;
	
	/*
	 * Save Activity state when orientation changed
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState){
        // Each value is written only when non-null, so absent keys later read back as null, 0 or
        // false.
        super.onSaveInstanceState(outState);
        if(firstName != null) outState.putString("fname", firstName);
        if(lastName != null) outState.putString("lname", lastName);
        if(gender != null) outState.putString("gender", gender);
        if(photoPath != null) outState.putString("photo_path", photoPath);
        if(cameraPhotoPath != null) outState.putString("camera_photo_path", cameraPhotoPath);
        if(birthday != null) outState.putLong("bdate", birthday);
        if(targetDate != null) outState.putLong("tdate", targetDate);
        if(athlete != null) outState.putBoolean("athlete", athlete);
        if(height != null) outState.putFloat("height", height);
        if(targetWeight != null) outState.putFloat("tweight", targetWeight);
        if(saveImage != null) outState.putParcelable("saveImage", saveImage);
    }
	
	Bundle extras = new Bundle();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_user);
        
        SharedPreferences current = getSharedPreferences("CurrentUser", MODE_PRIVATE);
		// Falls back to id 0 when no user id is stored.
		userId = current.getInt("UserID",0);
        
		// Any failure while loading the user ends in the error dialog; the button listeners below
		// are still set.
		try {
			SqliteStore store = DataStoreHelper.getInstance(this).getSqliteStore();

			/* Get the current user */
			final User user = com.veldenia.Object.User.getUserWithId(store.getHelper().getConnectionSource(), userId);
			
        	final ImageView imageView = (ImageView) findViewById(R.id.user_photo);
	        
	        // A null or empty picture string shows the default icon and leaves photoPath null.
	        if(user.getPicture() == null || user.getPicture().compareTo("") == 0) imageView.setImageResource(R.drawable.icondefault);
	        
	        else {
	        	// The stored picture stays the user's even when it cannot be shown here.
	        	photoPath = user.getPicture();
	        	if(saveImage == null) {
					// The memory cache is tried first; only on a miss are both the gallery and the
					// custom decoders run, and the custom result wins when both succeed.
					Bitmap httpBitmap = MyImageHelper.getBitmapFromMemoryCache(user.getPicture()); 
					Bitmap galleryBitmap = null, customBitmap = null;
					
					if(httpBitmap == null) {
						/* Decode the image */
						try {
							galleryBitmap = MyImageHelper.getAndCacheGalleryBitmap(user.getPicture());
							customBitmap = MyImageHelper.getAndCacheCustomBitmap(user.getPicture());
						} 
						catch (OutOfMemoryError e) {
							// Out of memory leaves both bitmaps null, so control falls through to
							// the network download below.
							e.printStackTrace();
						}
					}
					
					/* Get from cache */
					if (httpBitmap != null) {
						imageView.setImageBitmap(httpBitmap);
						photoPath = user.getPicture();
			       	}
			        
					/* Use Custom Bitmap */
					else if (customBitmap != null) {
						imageView.setImageBitmap(customBitmap);
						photoPath = user.getPicture();
			       	}
					
					/* Use Gallery Bitmap */
			       	else if (galleryBitmap != null) {
						imageView.setImageBitmap(galleryBitmap);
						photoPath = user.getPicture();
			       	}
					
			        /* Decode uri from server */	
			        else {
						// The download runs on a new thread; the view is touched only inside
						// runOnUiThread, and a failed download shows the default icon instead.
						new Thread(new Runnable() {
							public void run() {
								/* Decode the image */
								final Bitmap bmp = MyImageHelper.getAndCacheHttpBitmap(user.getPicture());
								/* Update the screen */
								if (bmp != null) {
									runOnUiThread(new Runnable() {
										public void run() {
											imageView.setImageBitmap(bmp);
											photoPath = user.getPicture();
										}
									});
								}else EditUser.this.runOnUiThread(new Runnable() {
									public void run() {
										imageView.setImageResource(R.drawable.icondefault);
									}
								});
							}
						}).start();
			        }
		        }
	        } 
	        
	        /* EditText First Name */
			final EditText firstNameEditText = (EditText) findViewById(R.id.first_name);
			firstNameEditText.setText(user.getFirstName());
			
			/* EditText Last Name */
			final EditText surnameEditText = (EditText) findViewById(R.id.surname);
			surnameEditText.setText(user.getSurname());
			
			/* Radio Group */
			final RadioGroup radioGroup = (RadioGroup) findViewById(R.id.gender);
			// Any gender other than exactly "Male" checks the female button.
			if(user.getGender().compareTo("Male") == 0) {
				radioGroup.check(R.id.male);
			}
			else {
				radioGroup.check(R.id.female);
			}
			
			birthday = user.getBirthday();
			height = user.getHeight();
			// The stored target weight is converted for display in the user's chosen unit; Done
			// converts it back with getWeightInDefaultUnit.
			targetWeight = Utils.getConvertedWeight(this, user.getTargetWeight());
			targetDate = user.getTargetDate();
			athlete = user.getAthlete();
		}
		catch (Exception e) {
			e.printStackTrace();
			// The dialog reports the failure, but the screen stays open with whatever was filled
			// so far.
			MyDialog.dialog(this, getString(R.string.attention), getString(R.string.proceed_error));
		}
		
		/* Init variable */
		listView = (ListView)findViewById(R.id.list);
		findViewById(R.id.cancel).setOnClickListener(this);
		findViewById(R.id.done).setOnClickListener(this);
		findViewById(R.id.user_photo).setOnClickListener(this);
		((TextView)findViewById(R.id.title)).setSelected(true);
		
		/* Restore Activity state */
		if (savedInstanceState != null){
            if(savedInstanceState.getString("fname") != null) firstName = savedInstanceState.getString("fname");
            if(savedInstanceState.getString("lname") != null) lastName = savedInstanceState.getString("lname");
            if(savedInstanceState.getString("gender") != null) gender = savedInstanceState.getString("gender");
            if(savedInstanceState.getString("photo_path") != null) photoPath = savedInstanceState.getString("photo_path");
            if(savedInstanceState.getString("camera_photo_path") != null) cameraPhotoPath = savedInstanceState.getString("camera_photo_path");
            if(savedInstanceState.getLong("bdate") != 0) birthday = savedInstanceState.getLong("bdate");
            if(savedInstanceState.getLong("tdate") != 0) targetDate = savedInstanceState.getLong("tdate");
            if(savedInstanceState.getBoolean("athlete")) athlete = savedInstanceState.getBoolean("athlete");
            if(savedInstanceState.getFloat("height") != 0.0f) height = savedInstanceState.getFloat("height");
            if(savedInstanceState.getFloat("tweight") != 0.0f) targetWeight = savedInstanceState.getFloat("tweight");
            if(savedInstanceState.getParcelable("saveImage") != null){
            	// The restored bitmap replaces whatever picture onCreate chose above.
            	saveImage = (Bitmap)savedInstanceState.getParcelable("saveImage");
            	final ImageView imageView = (ImageView) findViewById(R.id.user_photo);
            	imageView.setImageBitmap(saveImage);
            }
		}
    }
    
    /*
	 * Set call boolean to true
	 */
	public void onStop(){
		super.onStop();
		// Sets showofflinemessage true in the CurrentUser preferences while the screen is stopped;
		// onDestroy, Back, Cancel and a successful Done set it false, and commit writes
		// synchronously.
		SharedPreferences settings = getSharedPreferences("CurrentUser", MODE_PRIVATE);
		SharedPreferences.Editor preferencesEditor = settings.edit();
		preferencesEditor.putBoolean("showofflinemessage", true);
		preferencesEditor.commit();
	}
	
	/*
	 * Set call boolean to false
	 */
	public void onDestroy(){
		super.onDestroy();
		SharedPreferences settings = getSharedPreferences("CurrentUser", MODE_PRIVATE);
		SharedPreferences.Editor preferencesEditor = settings.edit();
		preferencesEditor.putBoolean("showofflinemessage", false);
		preferencesEditor.commit();
	}
	
	/*
	 * Check network state
	 */
	public void onRestart(){
		super.onRestart();
		// Runs when the activity becomes visible again after onStop.
		MyNetworkHelper.checkNetwork(this);		
	}
    
    /**
     * Back clears the same flag as Cancel and finishes, so nothing edited here is saved.
     */
    @Override
    public void onBackPressed() {
    	/* Save boolean as false */
    	SharedPreferences settings = getSharedPreferences("CurrentUser", MODE_PRIVATE);
		SharedPreferences.Editor preferencesEditor = settings.edit();
		preferencesEditor.putBoolean("showofflinemessage", false);
		preferencesEditor.commit();
		finish();
    }
	
	/**
	 * On return from an input activity onActivityResult runs before onResume, so rebuilding the
	 * adapter here shows the value just entered.
	 */
	public void onResume() {
		/* Lock the screen in Portrait mode */
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		super.onResume();
		
		/* Field names */
		final String listData [] = {
			getString(R.string.bdate_btn),
			getResources().getString(R.string.height_field),
			getResources().getString(R.string.tweight_field),
			getResources().getString(R.string.tdate_btn),
			getResources().getString(R.string.athlete_mode)
		};
		
		// Index i matches row i of listData; values that are unset stay null.
		String fieldValue[] = new String[5];
		String format = "dd MMM, yyyy";
		
		// SimpleDateFormat.format takes the Long as milliseconds and uses the default locale and
		// time zone; BIRTHDAY - 2 is index 0 and TARGET_DATE - 2 is index 3.
		if(birthday != null && birthday != 0) fieldValue[BIRTHDAY - 2] = new SimpleDateFormat(format).format(birthday);
		if(targetDate != null && targetDate != 0) fieldValue[TARGET_DATE - 2] = new SimpleDateFormat(format).format(targetDate);
		if(targetWeight != null) fieldValue[2] = Utils.convertToString(targetWeight);
		if(height != null) fieldValue[1] = height.toString();
		// The athlete flag is shown as the text "true" or "false".
		fieldValue[4] = Boolean.toString(athlete);
		
		/* Create and fill the ListView */
		EditListAdapter adapter = new EditListAdapter(this, 0, listData, fieldValue);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> av, View v, int position, long id) {
				// Launch InputActivity
				switch(position) {
					case 0: {
						Intent intent = new Intent(getApplicationContext(), com.veldenia.activity.input.InputDateActivity.class);
						// Each row sends its label as Field and its current value as Value; the
						// request code tells onActivityResult which field the answer belongs to.
						intent.putExtra("Field", listData[position]);
						// The Long is passed boxed and may be null when no birthday is set.
						intent.putExtra("Value", birthday);
						startActivityForResult(intent, BIRTHDAY);
					}
					break;
					case 1: {
						Intent intent = new Intent(getApplicationContext(), com.veldenia.activity.input.InputFloatActivity.class);
						// The label carries the unit in parentheses after the field name, taken
						// from the device settings.
						intent.putExtra("Field", listData[position] + " (" + Utils.getDeviceHeightUnit(EditUser.this, true) + ")");
						// Left out when height is null, so the input starts empty.
						if(height != null) intent.putExtra("Value", "" + height);				/* Passes the Float as a String */
						intent.putExtra("Type", "height");
						startActivityForResult(intent, HEIGHT);
					}
					break;
					case 2: {
						Intent intent = new Intent(getApplicationContext(), com.veldenia.activity.input.InputFloatActivity.class);
						intent.putExtra("Field", listData[position] + " (" + Utils.getDeviceWeightUnit(EditUser.this, true) + ")");
						if(targetWeight != null) intent.putExtra("Value", "" + targetWeight);	/* Passes the Float as a String */
						intent.putExtra("Type", "tweight");
						startActivityForResult(intent, TARGET_WEIGHT);
					}
					break;
					case 3: {
						Intent intent = new Intent(getApplicationContext(), com.veldenia.activity.input.InputDateActivity.class);
						intent.putExtra("Field", listData[position]);
						intent.putExtra("Value", targetDate);
						startActivityForResult(intent, TARGET_DATE);
					}
					break;
					case 4: {
						Intent intent = new Intent(getApplicationContext(), com.veldenia.activity.input.InputToggleButtonActivity.class);
						intent.putExtra("Field", listData[position]);
						intent.putExtra("Value", athlete);
						// Msg carries the explanatory text the toggle screen shows.
						intent.putExtra("Msg", getString(R.string.athlete_msg));
						startActivityForResult(intent, ATHLETE_MODE);
					}
					break;
				}
			}
		});
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) { 
		super.onActivityResult(requestCode, resultCode, data);
		
		String value;
		switch(requestCode) {
			case CAMERA_REQUEST_CODE: 
				if (resultCode == RESULT_OK) {
					ImageView imageView = (ImageView) findViewById(R.id.user_photo);

					// Rebuilt from cameraPhotoPath because outputFileUri is not in the saved state
					// and would be null after recreation.
					outputFileUri = Uri.fromFile(new File(AppData.APP_PHOTO_FOLDER, cameraPhotoPath));
					
					ContentResolver cr = this.getContentResolver();
		    		Bitmap bitmap;
		    		
		    		try {
		    			/**
		    			* Decode the image into a Bitmap sized to fill the view
		    			*/
			    		InputStream IS = cr.openInputStream(outputFileUri);
			    		// This first decode at half size serves only to learn the width and
			    		// height; its bitmap is discarded.
			    		BitmapFactory.Options o = new BitmapFactory.Options();
			    		o.inSampleSize = 2;
			    		BitmapFactory.decodeStream(IS, null, o);
			    		IS.close();
				    	int width = o.outWidth;
				    	int height = o.outHeight;
				    	// The sample size comes from reported width times height times four: 200
				    	// by 150 gives 120000, above 50000, so 4; at or below 25000 the earlier
				    	// value 2 stays.
				    	int size = width*height*4;
				    	
				    	if(size > 7500000) o.inSampleSize = 8;
				    	else if(size > 50000) o.inSampleSize = 4;
				    	else if(size > 25000) o.inSampleSize = 2;
					    	
				    	o.inInputShareable = true;
					    o.inPurgeable = true;
				    	// The first stream was consumed by the size decode, so the file is opened
				    	// again.
				    	IS = cr.openInputStream(outputFileUri);
		    		
		    			bitmap = BitmapFactory.decodeStream(IS, null, o);
		    			IS.close();
		    			
		    			/* Calculate rotation of image */
		    			this.orientation = MyImageHelper.rotationForImage(this, outputFileUri);
		    			
		    			/* Fit Bitmap in ImageView then set the resulting Bitmap */
		    			if(bitmap != null) {
		    				// The crop is 54 by 54 before merging; the merged bitmap is what Done
		    				// later writes to disk.
		    				bitmap = MyImageHelper.scaleCenterCrop(bitmap, 54, 54);
		    				
		    				saveImage = MyImageHelper.getMergedBitmap(this, bitmap, this.orientation);
		    				imageView.setImageBitmap(saveImage);
		    			}
		    		} 
		    		catch (Exception e) {
		    			// Any decode or file failure shows the image error and keeps the previous
		    			// photo.
		    			e.printStackTrace();
		    			MyDialog.dialog(this, null, getString(R.string.image_error));
					}
				}
				break;
				
			case GALLERY_REQUEST_CODE:
				if (resultCode == RESULT_OK) {
					Bitmap bitmap;
		    		// Content URI of the image chosen in the picker.
		    		Uri selectedImage = data.getData();
		    		
		    		/* Calculate rotation of image */
	    			this.orientation = MyImageHelper.rotationForImage(this, selectedImage);
	    				 
	    			Utils.getAccountEmail(this);

	    			try {
		    			/* Get the current user */
		    			SqliteStore store = DataStoreHelper.getInstance(this).getSqliteStore();
		    			User user = com.veldenia.Object.User.getUserWithId(store.getHelper().getConnectionSource(), userId);
		    			
		    			// Get the path
		    			String[] filePathColumn = {MediaStore.Images.Media.DATA};
		    			Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
		    			cursor.moveToFirst();
	    			 
		    			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		    			photoPath = cursor.getString(columnIndex);
		    			// This user object is local to the method; Done reloads its own copy from
		    			// the store.
		    			user.setPicture(photoPath);
		    			cursor.close();
		    			
		    			/* Launch the decode method within the try block.
		    			 * Using the temporary InputStream instance defined 
		    			 * above. */
	    				ContentResolver cr = this.getContentResolver();
			    		
			    		InputStream IS = cr.openInputStream(selectedImage);
			    		BitmapFactory.Options o = new BitmapFactory.Options();
			    		// Same two-pass decode as the camera case: size first, then the real
			    		// decode with the chosen sample size.
			    		o.inSampleSize = 2;
			    		
			    		/* Decode image size */
			    		BitmapFactory.decodeStream(IS, null, o);
			    		IS.close();
	
				    	int width = o.outWidth;
				    	int height = o.outHeight;
				    	int size = width*height*4;
				    	
				    	if(size > 7500000) o.inSampleSize = 8;
				    	else if(size > 50000) o.inSampleSize = 4;
				    	else if(size > 25000) o.inSampleSize = 2;
					    	
				    	o.inInputShareable = true;
					    o.inPurgeable = true;
				    	// Reopened because the size decode consumed the first stream.
				    	IS = cr.openInputStream(selectedImage);
			    		
		    			// Decode and scale to fit selected Image
		    			Bitmap myImage = BitmapFactory.decodeStream(IS, null, o);
		    			IS.close();
		    			bitmap = MyImageHelper.scaleCenterCrop(myImage, 54, 54);
	    			}
	    			catch(Exception e) {
	    				// Second attempt after the MediaStore lookup or the first decode failed.
	    				try {
		    			/* Get the current user */
		    			SqliteStore store = DataStoreHelper.getInstance(this).getSqliteStore();
		    			User user = com.veldenia.Object.User.getUserWithId(store.getHelper().getConnectionSource(), userId);
			    			
		    			photoPath = selectedImage.getPath();
			    		user.setPicture(photoPath);
			    			
			    		/* Launch the decode method within the try block.
			    		* Using the temporary InputStream instance defined
			    		* above. */
			    		ContentResolver cr = this.getContentResolver();
	
		    			InputStream IS = cr.openInputStream(selectedImage);
			    		BitmapFactory.Options o = new BitmapFactory.Options();
			    		o.inSampleSize = 2;
			    		
			    		/* Decode image size */
			    		BitmapFactory.decodeStream(IS, null, o);
			    		IS.close();
	
			    		int width = o.outWidth;
					    int height = o.outHeight;
				    	int size = width*height*4;
				    	
				    	if(size > 7500000) o.inSampleSize = 8;
				    	else if(size > 50000) o.inSampleSize = 4;
				    	else if(size > 25000) o.inSampleSize = 2;
					    	
				    	o.inInputShareable = true;
					    o.inPurgeable = true;
			    		IS = cr.openInputStream(selectedImage);
			    		
			    		/* Decode and scale to fit selected Image */
			    		Bitmap myImage = BitmapFactory.decodeStream(IS, null, o);
			    		IS.close();
	
			    		bitmap = MyImageHelper.scaleCenterCrop(myImage, 54, 54);
			    		} catch (Exception e1) {
							e1.printStackTrace();
							MyDialog.dialog(this, null, getString(R.string.image_error));
							// If the fallback also fails, break leaves the switch early, so
							// saveImage and the shown photo stay unchanged.
							break;
						}
					}
	    			
	    			final ImageView imageView = (ImageView) findViewById(R.id.user_photo);
	    				
		    		/* Set resulting Bitmap on the ImageView */
		    		saveImage = null;
		    		// Merges the crop with the rotation measured above; the result stays in memory
		    		// until Done.
		    		saveImage = MyImageHelper.getMergedBitmap(this, bitmap, this.orientation);
		    		imageView.setImageBitmap(saveImage);
	    		}
				break;
				
			case BIRTHDAY:
				if (resultCode == RESULT_OK) {
					// A missing extra gives 0, which onResume shows as a blank row.
					birthday = data.getLongExtra("value", 0);
				}
				break;
				
			case HEIGHT: 
				if (resultCode == RESULT_OK) {
					value = data.getStringExtra("value");
					/* Set to null if no value is set */
					if(value != null && value.compareTo("") == 0) height = null;
					/* Check if value is on cm unit */
					else {
						SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
						int selectedUnit = Integer.valueOf(prefs.getString(getResources().getString(R.string.height_key), getResources().getString(R.string.height_default)));
						/* Value use feet & inch unit */
						if(selectedUnit == 0) {
							/* Get value in feet & inch */
							String [] tmpFtInchUnit = value.split(",");
							
							// In feet and inch mode the answer comes as "feet,inch": "5,11" gives
							// feet 5 and inch 11, combined by Utils.getHeightFromFeetAndInch.
							float feet = Float.parseFloat(tmpFtInchUnit[0]);
							float inch = Float.parseFloat(tmpFtInchUnit[1]);
							
							/* Convert it to cm */
							height = Utils.getHeightFromFeetAndInch(feet, inch);
						}
						/* Value use cm unit */
						else  height = Utils.convertToFloat(value);
					}
				}
				break;
				
			case TARGET_WEIGHT: 
				if (resultCode == RESULT_OK) {
					value = data.getStringExtra("value");
					/* Set to null if no value is set */
					if(value != null && value.compareTo("") == 0) targetWeight = null;
					else targetWeight = Utils.convertToFloat(value);
				}
				break;
				
			case TARGET_DATE:
				if (resultCode == RESULT_OK) {
					targetDate = data.getLongExtra("value", 0);
				}
				break;
				
			case ATHLETE_MODE:
				if (resultCode == RESULT_OK) {
					value = data.getStringExtra("value");
					// Boolean.valueOf gives true only for "true" in any letter case and false for
					// anything else, including null.
					athlete = Boolean.valueOf(value);
				}
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.edit_user, menu);
		// Returning true makes the inflated menu show.
		return true;
	}
	
	/* Save the input data when Save Button is clicked */
	public void onClick(View v) {
		// One listener serves the photo, Cancel and Done, told apart by view id.
		if(v.getId() == R.id.user_photo) {
			createDialog();
		}
		if(v.getId() == R.id.cancel){
			/* Close on cancel button click */
			SharedPreferences settings = getSharedPreferences("CurrentUser", MODE_PRIVATE);
			SharedPreferences.Editor preferencesEditor = settings.edit();
			preferencesEditor.putBoolean("showofflinemessage", false);
			preferencesEditor.commit();
			finish();
		}
		if(v.getId() == R.id.done){
			Utils.getAccountEmail(this);
			if(saveImage != null) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				
				// The PNG format is lossless, so the quality value 90 is ignored.
				saveImage.compress(Bitmap.CompressFormat.PNG, 90, bytes);
				
				// The timestamp has second resolution, so names differ unless two saves fall in
				// the same second.
				String photoFileName = "photo" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".png";
				
				File file = new File(AppData.APP_PHOTO_FOLDER, photoFileName);
				
				// photoPath becomes the bare name even if the write below fails, since the
				// IOException is only logged.
				photoPath = photoFileName;
				
				FileOutputStream fo;
	            try {
	                file.createNewFile();
	                fo = new FileOutputStream(file);
	                fo.write(bytes.toByteArray());
	                fo.close();
	            } 
	            catch (IOException e) {
	                e.printStackTrace();
	            }
			}
			
			EditText firstNameText = (EditText) findViewById(R.id.first_name);
			firstName = firstNameText.getText().toString();
			
			EditText surnameText = (EditText) findViewById(R.id.surname);
			lastName = surnameText.getText().toString();
			
			RadioButton radioButton = (RadioButton) findViewById(R.id.male);
			
			if(radioButton.isChecked())gender = "Male";
			else{
				gender = "Female";
			}
			
			// Saving requires a non-empty first name, a birthday and a height; otherwise the info
			// dialog is shown and nothing is stored.
			if(firstName.compareTo("") != 0 && birthday != null && this.height != null) {
				
				try {
					SqliteStore store = DataStoreHelper.getInstance(this).getSqliteStore();

					/* Get the current user */
					User user = com.veldenia.Object.User.getUserWithId(store.getHelper().getConnectionSource(), userId);
					if(photoPath == null || photoPath.startsWith("file://") || photoPath.startsWith("http://")) {
						user.setUserData(photoPath, firstName, lastName, gender, birthday, 
								/* Store height in cm */ Utils.getHeightInDefaultUnit(this, this.height), 
								Utils.getWeightInDefaultUnit(this, targetWeight), 
								targetDate, 
								athlete);
					}else {
						user.setUserData("file://" + AppData.APP_PHOTO_FOLDER + photoPath, firstName, lastName, gender, birthday, 
								/* Store height in cm */ Utils.getHeightInDefaultUnit(this, this.height), 
								Utils.getWeightInDefaultUnit(this, targetWeight), 
								targetDate, 
								athlete);
					}
					
					// Links the user to the account whose email Utils.getAccountEmail returns.
					user.setAccount(LoginAccount.getAccountWithEmail(store.getHelper().getConnectionSource(), Utils.getAccountEmail(this)));
					
					// A recycled bitmap cannot be used, so in that case only the user data is
					// updated.
					if(saveImage != null && !saveImage.isRecycled()) User.updateUser(this, store.getHelper().getConnectionSource(), user, saveImage);
					else User.updateUser(this, store.getHelper().getConnectionSource(), user);

					/* Set boolean as false */
					SharedPreferences settings = getSharedPreferences("CurrentUser", MODE_PRIVATE);
					SharedPreferences.Editor preferencesEditor = settings.edit();
					preferencesEditor.putBoolean("showofflinemessage", false);
					preferencesEditor.commit();
					// The screen closes only after a successful update; a failure shows the dialog
					// and keeps the edits on screen.
					finish();
				}
				catch (Exception e) {
					e.printStackTrace();
					MyDialog.dialog(this, getString(R.string.attention), getString(R.string.proceed_error));
				}
			}
			else MyDialog.dialog(this, getString(R.string.attention), getString(R.string.user_info_msg));
		}
	}
	
	private void createDialog(){
		// Offers camera or library; tapping either item acts at once and closes the dialog, and
		// the initial selection 0 only highlights the first item.
		new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.select_photo))
			.setIcon(android.R.drawable.ic_dialog_info)
			.setSingleChoiceItems(new String[] { getString(R.string.take_new_picture), 
					getString(R.string.choose_from_library) }, 0,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							
							/* Check image path exist */
							String imagePath = AppData.APP_PHOTO_FOLDER;
							File file = new File(imagePath);
							// Creates the photo folder for both choices; mkdirs just returns false
							// when it already exists.
							file.mkdirs();
							
							switch (which) {
								case 0: {
									Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
									
									String photoFileName = "photo" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".png";
									
									File photo = new File(AppData.APP_PHOTO_FOLDER, photoFileName);
									
									// Only the name is kept, for the camera case of
									// onActivityResult to rebuild the file URI.
									cameraPhotoPath = photoFileName;
									
									outputFileUri = Uri.fromFile(photo);
				
									// EXTRA_OUTPUT asks the camera app to write the full image to
									// this file, which is why the result handler reads the file
									// rather than the returned intent.
									camera.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
									startActivityForResult(camera,
											CAMERA_REQUEST_CODE);
				
									break;
								}
								
								case 1: {
									Intent intent = new Intent();
									
									intent.setType("image/*");
									intent.setAction(Intent.ACTION_GET_CONTENT);
				
									startActivityForResult(Intent.createChooser(intent,
											getString(R.string.select_photo)), GALLERY_REQUEST_CODE);
									break;
								}
							}
							dialog.dismiss();
						}
					})
			.setNegativeButton(getString(R.string.cancel_btn), null)
			.show();
	}
}
