/*
 * Collects a new user profile (name, gender, photo, birthday, height, target weight, target date
 * and athlete flag) and stores it under the signed-in account. Each list row launches an input
 * activity with its own request code, and onActivityResult writes the returned value into a field.
 * onResume then rebuilds the list from those fields, so the new value shows. A camera or gallery
 * photo is downsampled, cropped to 54x54 and rotated into saveImage, which the done button writes
 * to a PNG before the user row is saved. Field values survive recreation through
 * onSaveInstanceState and onCreate, and the "showofflinemessage" preference is set to true in
 * onStop and false on every exit path.
 */
package com.veldenia.activity.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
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
import java.util.List;

/**
 * This class allows the user to add a new user to the account. It uses add_user xml file
 * to show the UI. It implements {@link View.OnClickListener} to get callbacks from view click.
 * 
 */
public class AddUser extends Activity implements View.OnClickListener 
{
	/** List view to hold birthday, height, target weight, target date and athlete options. */
	ListView listView;
	/** First name */
	private String firstName;
	/** Last name */
	private String lastName;
	/** gender */
	private String gender;
	/** photo path */
	private String photoPath = "";
	/** Birthday of user */
	private Long birthday;
	/** target Date */
	private Long targetDate;
	/** Height */
	private Float height;
	/** target Weight */
	private Float targetWeight;
	/** Bitmap holder for previously saved image */
	Bitmap saveImage = null;
	/** Output File Uri which is used to save image */
	Uri outputFileUri;
	/** orientation of image when the image is rotated on taken */
	float orientation;
	/** If the user is athlete. */
	private Boolean athlete = false;
	/** used to set camera request code. */
	public static final int CAMERA_REQUEST_CODE = 0;
	/** used to set gallery request code. */
	public static final int GALLERY_REQUEST_CODE = 1;
	/** used to set birthday request code. */
	public static final int BIRTHDAY = 2;
	/** used to set height request code. */
	public static final int HEIGHT= 3;
	/** used to set target weight request code. */
	public static final int TARGET_WEIGHT= 4;
	/** used to set target date request code. */
	public static final int TARGET_DATE = 5;
	/** used to set athlete mode request code. */
	public static final int ATHLETE_MODE = 6;
	
	/**
	 * Only non-null fields are written, so a missing key in onCreate means the field was never
	 * set; the cropped photo bitmap is saved as a Parcelable so the preview survives recreation.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		if(firstName != null)
			outState.putString("fname", firstName);
		if(lastName != null)
			outState.putString("lname", lastName);
		if(gender != null)
			outState.putString("gender", gender);
		if(photoPath != null)
			outState.putString("photo_path", photoPath);
		if(birthday != null)
			outState.putLong("bdate", birthday);
		if(targetDate != null)
			outState.putLong("tdate", targetDate);
		if(athlete != null)
			outState.putBoolean("athlete", athlete);
		if(height != null)
			outState.putFloat("height", height);
		if(targetWeight != null)
			outState.putFloat("tweight", targetWeight);
		if(saveImage != null)
		{
			outState.putParcelable("saveImage", saveImage);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_user);
		findViewById(R.id.user_photo).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
		findViewById(R.id.done).setOnClickListener(this);
		listView = (ListView) findViewById(R.id.list);
		TextView title = (TextView) findViewById(R.id.title);
		title.setSelected(true);
		
		if(savedInstanceState != null){
			if(savedInstanceState.getString("fname") != null){
				firstName = savedInstanceState.getString("fname");
			}
			if(savedInstanceState.getString("lname") != null){
				lastName = savedInstanceState.getString("lname");
			}
			if(savedInstanceState.getString("gender") != null){
				gender = savedInstanceState.getString("gender");
			}
			if(savedInstanceState.getString("photo_path") != null){
				photoPath = savedInstanceState.getString("photo_path");
			}
			// getLong and getFloat return 0 for a missing key, so a stored 0 is treated as unset
			// and the field stays null; athlete is restored only when true, since its default is
			// already false.
			if(savedInstanceState.getLong("bdate") != 0l){
				birthday = savedInstanceState.getLong("bdate");
			}
			if(savedInstanceState.getLong("tdate") != 0l){
				targetDate = savedInstanceState.getLong("tdate");
			}
			if(savedInstanceState.getBoolean("athlete")){
				athlete = savedInstanceState.getBoolean("athlete");
			}
			if(savedInstanceState.getFloat("height") != 0.0f){
				height = savedInstanceState.getFloat("height");
			}
			if(savedInstanceState.getFloat("tweight") != 0.0f){
				targetWeight = savedInstanceState.getFloat("tweight");
			}
			// The layout is inflated fresh on recreation, so the restored bitmap must be pushed
			// back into the photo view here.
			if(savedInstanceState.getParcelable("saveImage") != null){
				saveImage = (Bitmap) savedInstanceState.getParcelable("saveImage");
				ImageView imageView = (ImageView) findViewById(R.id.user_photo);
				imageView.setImageBitmap(saveImage);
			}
		}
	}
	
	/**
	 * onStop runs before onDestroy when the activity finishes, so the true set here is overwritten
	 * by false in onDestroy; the flag stays true only while the screen is stopped but still alive.
	 */
	@Override
    public void onStop() 
	{        
		super.onStop();
		
    	// get reference to the current user preferences
	    SharedPreferences settings = getSharedPreferences( "CurrentUser", Activity.MODE_PRIVATE );
		// Create a new boolean and preference and set it to true
		SharedPreferences.Editor preferencesEditor = settings.edit();
		preferencesEditor.putBoolean("showofflinemessage", true);
		// Commit the edits!
		preferencesEditor.commit();
    }
	
	@Override
	public void onDestroy() 
	{        
		super.onDestroy();

	    // get reference to the current user preferences
	    SharedPreferences settings = getSharedPreferences( "CurrentUser", Activity.MODE_PRIVATE );
		// Create a new boolean and preference and set it to false
		SharedPreferences.Editor preferencesEditor = settings.edit();
		preferencesEditor.putBoolean("showofflinemessage", false);
		// Commit the edits!
		preferencesEditor.commit();
	}
	
	@Override
	public void onRestart() 
	{
		super.onRestart();
		// Runs when the activity returns after being stopped, for example after a full-screen
		// input activity closes.
		MyNetworkHelper.checkNetwork(this);
	}
	
	@Override
	public void onBackPressed() 
	{
		// get reference to the current user preferences
	    SharedPreferences settings = getSharedPreferences( "CurrentUser", Activity.MODE_PRIVATE );
		// Create a new boolean and preference and set it to false
		SharedPreferences.Editor preferencesEditor = settings.edit();
		preferencesEditor.putBoolean("showofflinemessage", false);
		// Commit the edits!
		preferencesEditor.commit();
		finish();
	}

	@Override
	public void onResume() 
	{
		// Portrait is requested before super.onResume, so the list is always laid out in portrait.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onResume();
		
		// The row order here must match both the fieldValue order below and the switch positions 0
		// to 4 in the click handler.
		final String[] listData = new String[]{getString(R.string.bdate_btn), 
				getResources().getString(R.string.height_field), 
                getResources().getString(R.string.tweight_field),
                getResources().getString(R.string.tdate_btn),
                getResources().getString(R.string.athlete_mode)};

        // Unset values stay null and are passed to the adapter as null; a date of 0 also counts as
        // unset, matching how onCreate restores it.
        String birthdayValue = null, targetDateValue = null, heightValue = null, targetWeightValue = null;
        if(birthday != null && birthday != 0)
        	birthdayValue = new SimpleDateFormat("dd MMM, yyyy").format(birthday);
        if(targetDate != null && targetDate != 0)
        	targetDateValue = new SimpleDateFormat("dd MMM, yyyy").format(targetDate);
        if(targetWeight != null)
        	targetWeightValue = Utils.convertToString(targetWeight);
        if(height != null)
        	heightValue = height.toString();
		// athlete is shown as the text "true" or "false".
		String[] fieldValue = new String[] {birthdayValue, heightValue, targetWeightValue, targetDateValue, Boolean.toString(athlete)};
		
		// A new adapter is built on every resume because onActivityResult runs before onResume,
		// which makes any value just returned visible.
		EditListAdapter adapter = new EditListAdapter(this, 0, listData, fieldValue);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id) 
			{
				Intent intent;
				switch (position) 
				{
					case 0:
						intent = new Intent(getApplicationContext(), InputDateActivity.class);
						intent.putExtra("Field", listData[position]);
						// birthday is a boxed Long and may be null when no date has been chosen
						// yet.
						intent.putExtra("Value", birthday);
						startActivityForResult(intent, BIRTHDAY);
						break;
					case 1:
						intent = new Intent(getApplicationContext(), InputFloatActivity.class);
						// The unit from Utils is appended to the label, e.g. "Height (cm)" style,
						// so the input screen shows which unit the number is in.
						intent.putExtra("Field", listData[position] + " (" + Utils.getDeviceHeightUnit(AddUser.this, true) + ")");
						if(height != null)
							intent.putExtra("Value", ""+String.valueOf(height));
						intent.putExtra("Type", "height");
						startActivityForResult(intent, HEIGHT);
						break;
					case 2:
						intent = new Intent(getApplicationContext(), InputFloatActivity.class);
						intent.putExtra("Field", listData[position] + " (" + 
								Utils.getDeviceWeightUnit(AddUser.this, true) + ")");
						if(targetWeight != null)
							intent.putExtra("Value", ""+String.valueOf(targetWeight));
						intent.putExtra("Type", "tweight");
						startActivityForResult(intent, TARGET_WEIGHT);
						break;
					case 3:
						intent = new Intent(getApplicationContext(), InputDateActivity.class);
						intent.putExtra("Field", listData[position]);
						intent.putExtra("Value", targetDate);
						startActivityForResult(intent, TARGET_DATE);
						break;
					case 4:
						intent = new Intent(getApplicationContext(), InputToggleButtonActivity.class);
						intent.putExtra("Field", listData[position]);
						// The flag is sent as a Boolean, but the result comes back as a string
						// extra and is parsed in onActivityResult.
						intent.putExtra("Value", athlete);
						intent.putExtra("Msg", getString(R.string.athlete_msg));
						startActivityForResult(intent, ATHLETE_MODE);
						break;
					default:
						break;
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
			// The camera wrote to the file named in photoPath by createDialog, so the URI is
			// rebuilt from the photo folder and that name rather than read from the result intent.
			case CAMERA_REQUEST_CODE:
				if(resultCode == RESULT_OK)
				{
					ImageView imageView = (ImageView) findViewById(R.id.user_photo);
					outputFileUri = Uri.fromFile(new File(AppData.APP_PHOTO_FOLDER, photoPath));
					ContentResolver cr = getContentResolver();
					try
					{
						InputStream input = cr.openInputStream(outputFileUri);
						BitmapFactory.Options options = new BitmapFactory.Options();
						// This first decode at half size is used only to read outWidth and
						// outHeight, which are then used to pick the real sample size.
						options.inSampleSize = 2;
						Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
						input.close();
						
						int width = options.outWidth, height = options.outHeight;
						// ps estimates bitmap bytes at 4 bytes per pixel. Example: a 3264x2448
						// photo decoded at half size gives 1632x1224, so ps = 7,990,272, which is
						// above 7,500,000, and inSampleSize becomes 8.
						int ps = width * height * 4;
						
						if(ps > 7500000)
						{
							// If ps is 25000 or less, none of these branches runs and inSampleSize
							// stays 2 from the first decode.
							options.inSampleSize = 8;
						}
						else if(ps > 50000)
						{
							options.inSampleSize = 4;
						}
						else if(ps > 25000)
						{
							options.inSampleSize = 2;
						}
						
						options.inInputShareable = true;
						options.inPurgeable = true;
						
						// The first stream was consumed and closed, so the file is opened again
						// for the final decode.
						input = cr.openInputStream(outputFileUri);
						bitmap = BitmapFactory.decodeStream(input, null, options);
						input.close();
						// The rotation is read from the saved file and then applied by
						// getMergedBitmap after the 54x54 crop.
						orientation = MyImageHelper.rotationForImage(this, outputFileUri);

						if(bitmap != null)
						{
							saveImage = MyImageHelper.scaleCenterCrop(bitmap, 54, 54);
							saveImage = MyImageHelper.getMergedBitmap(this, saveImage, orientation);
							imageView.setImageBitmap(saveImage);
						}
					}
					catch (Exception e)
					{
						// On any failure the preview and saveImage keep their previous values and
						// only an error dialog is shown.
						e.printStackTrace();
						MyDialog.dialog(this, null, getString(R.string.image_error));
					}
				}
				break;
			case GALLERY_REQUEST_CODE:
				if(resultCode == RESULT_OK)
				{
					Bitmap myImage = null;
					// The gallery returns a content URI in the result data, unlike the camera
					// path, which uses a known file.
					Uri selectedImage = data.getData();
					orientation = MyImageHelper.rotationForImage(this, selectedImage);
					BitmapFactory.Options options = new BitmapFactory.Options();
					
					try
					{
						// The DATA column is queried to get a file path for photoPath; a null
						// cursor, an empty cursor or a missing column throws and falls into the
						// catch below.
						String[] filePathColumn = {MediaStore.Images.Media.DATA};
						
						Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
						
						cursor.moveToFirst();
						
						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						photoPath = cursor.getString(columnIndex);
						cursor.close();
						
						ContentResolver cr = getContentResolver();
						
						InputStream input = cr.openInputStream(selectedImage);
						BitmapFactory.Options opt = new BitmapFactory.Options();
						opt.inSampleSize = 2;
						Bitmap bitmap = BitmapFactory.decodeStream(input, null, opt);
						input.close();
						
						// Same size estimate as the camera path, but the options object here is
						// new, so when ps is 25000 or less the final decode uses the default
						// inSampleSize and the image is read at full size.
						int width = opt.outWidth, height = opt.outHeight;
						int ps = width * height * 4;
						
						if(ps > 7500000)
						{
							options.inSampleSize = 8;
						}
						else if(ps > 50000)
						{
							options.inSampleSize = 4;
						}
						else if(ps > 25000)
						{
							options.inSampleSize = 2;
						}
						
						// The stream is reopened because the sizing decode consumed it.
						input = cr.openInputStream(selectedImage);
						bitmap = BitmapFactory.decodeStream(input, null, options);
						input.close();
						myImage = MyImageHelper.scaleCenterCrop(bitmap, 54, 54);
					}
					catch (Exception e) 
					{
						// When no file path is available, the URI's own path is stored and the
						// same two-pass decode is tried again.
						photoPath = selectedImage.getPath();
						ContentResolver cr = getContentResolver();
						
						try
						{
							InputStream input = cr.openInputStream(selectedImage);
							BitmapFactory.Options opt = new BitmapFactory.Options();
							opt.inSampleSize = 2;
							Bitmap bitmap = BitmapFactory.decodeStream(input, null, opt);
							input.close();
							
							int width = opt.outWidth, height = opt.outHeight;
							int ps = width * height * 4;
							if(ps > 7500000)
							{
								options.inSampleSize = 8;
							}
							else if(ps > 50000)
							{
								options.inSampleSize = 4;
							}
							else if(ps > 25000)
							{
								options.inSampleSize = 2;
							}
							
							input = cr.openInputStream(selectedImage);
							bitmap = BitmapFactory.decodeStream(input, null, options);
							input.close();
							myImage = MyImageHelper.scaleCenterCrop(bitmap, 54, 54);
						}
						catch (Exception e2)
						{
							e2.printStackTrace();
							MyDialog.dialog(this, null, getString(R.string.image_error));
							// break leaves the switch, so saveImage and the preview keep the
							// previous photo.
							break;
						}
					}
					
					ImageView iv = (ImageView) findViewById(R.id.user_photo);
					
					saveImage = null;
					// Rotation from the gallery URI is applied after the crop, the same as the
					// camera result.
					saveImage = MyImageHelper.getMergedBitmap(this, myImage, orientation);	
					iv.setImageBitmap(saveImage);
				}
				break;
			case BIRTHDAY:
				if (resultCode == RESULT_OK) 
				{
					// A missing extra gives 0, which onResume then shows as unset.
					birthday = data.getLongExtra("value", 0);
				}
				break;
			case HEIGHT:
				if (resultCode == RESULT_OK) 
				{
					String result = data.getStringExtra("value");
					
					// An empty string clears the height and skips unit parsing.
					if(result != null && result.compareTo("") == 0)
					{
						height = null;
						break;
					}
					
					SharedPreferences prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
					// A height unit preference of 0 means the input screen returned feet and
					// inches as "feet,inch"; for example, "5,10" is parsed to 5 and 10 before
					// being combined by Utils.
					if(Integer.valueOf(prefs.getString(getResources().getString(R.string.height_key), getResources().getString(R.string.height_default))) == 0)
					{
						String[] feetAndInchText = result.split(",");
						float feet = Float.parseFloat(feetAndInchText[0]);
						float inch = Float.parseFloat(feetAndInchText[1]);
						height = Utils.getHeightFromFeetAndInch(feet, inch);
					}
					else
					{
						// Any other unit returns a single number.
						height = Utils.convertToFloat(result);
					}
				}
				break;
			case TARGET_WEIGHT:
				if (resultCode == RESULT_OK) 
				{
					String result = data.getStringExtra("value");
					// An empty string clears the target weight; any other value is parsed as one
					// number.
					if(result != null && result.compareTo("") == 0)
					{
						targetWeight = null;
						break;
					}
					
					targetWeight = Utils.convertToFloat(result);
				}
				break;
			case TARGET_DATE:
				if (resultCode == RESULT_OK) 
				{
					targetDate = data.getLongExtra("value", 0);
				}
				break;
			case ATHLETE_MODE:
				if (resultCode == RESULT_OK)
				{
					// Boolean.valueOf gives true only for "true", ignoring case; null or any other
					// text gives false.
					athlete = Boolean.valueOf(data.getStringExtra("value"));
				}
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.add_user, menu);
		return true;
	}

	@Override
	public void onClick(View arg0) 
	{
		// Each id is tested separately, and a click comes from one view, so at most one branch
		// acts.
		if (arg0.getId() == R.id.user_photo)
		{
			createDialog();
		}
		
		// Cancel clears the offline-message flag and closes the screen without saving.
		if (arg0.getId() == R.id.cancel)
		{
			// get reference to the current user preferences
		    SharedPreferences settings = getSharedPreferences( "CurrentUser", Activity.MODE_PRIVATE );
			// Create a new boolean and preference and set it to false
			SharedPreferences.Editor preferencesEditor = settings.edit();
			preferencesEditor.putBoolean("showofflinemessage", false);
			// Commit the edits!
			preferencesEditor.commit();

			finish();
		}
		
		if (arg0.getId() == R.id.done)
		{
			String userEmail = Utils.getAccountEmail(this);
			// The cropped photo is written to a new timestamped PNG, and photoPath is switched to
			// that name, so the stored path points to the 54x54 image and not the camera or
			// gallery original. PNG is lossless, so the quality value 90 has no effect.
			if(saveImage != null)
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				saveImage.compress(Bitmap.CompressFormat.PNG, 90, bytes);
				File userPhoto;
				String tempPhotoPath = "photo" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".png";
				userPhoto = new File(AppData.APP_PHOTO_FOLDER, tempPhotoPath);
				photoPath = tempPhotoPath;
				
				try 
				{
					userPhoto.createNewFile();
					try (FileOutputStream fo = new FileOutputStream(userPhoto))
					{
						fo.write(bytes.toByteArray());
					}
				}
				catch (IOException e)
				{
					// A write failure is only logged, and saving the user still continues.
					e.printStackTrace();
				}
			}
			
			firstName = ((EditText) findViewById(R.id.first_name)).getText().toString();
			lastName = ((EditText) findViewById(R.id.surname)).getText().toString();
			
			RadioButton male = (RadioButton) findViewById(R.id.male);
			// Any state other than Male checked, including neither button checked, is stored as
			// Female.
			if (male.isChecked())
			{
				gender = "Male";
			}
			else
			{
				gender = "Female";
			}

			// First name, birthday and height are required; last name, target weight, target date
			// and photo are optional.
			if(firstName.compareTo("") == 0 || birthday == null || height == null)
			{
				MyDialog.dialog(this, getString(R.string.attention), getString(R.string.user_info_msg));
				return;
			}

			try
			{
				SqliteStore sdb = DataStoreHelper.getInstance(this).getSqliteStore();
		    	
		    	// The user list is read before the new user is added, so an empty list means this
		    	// user is the account's first one.
		    	LoginAccount account = LoginAccount.getAccountWithEmail(sdb.getHelper().getConnectionSource(), userEmail);
		    	List<User> users = User.getUsersWithAccountId(sdb.getHelper().getConnectionSource(), account.getId());
		    	User user;
				
		    	if (photoPath != null && photoPath.length() > 0 && !photoPath.startsWith("file://"))
				{
		    		// Height and target weight are converted from the device's display unit into
		    		// the default storage unit before saving.
		    		user = new User(account, "file://"+AppData.APP_PHOTO_FOLDER+photoPath, firstName, lastName, gender, birthday, 
								Utils.getHeightInDefaultUnit(this, height), Utils.getWeightInDefaultUnit(this, targetWeight), 
									targetDate, athlete);
				}
				else
				{
					user = new User(account, null, firstName, lastName, gender, birthday, 
							Utils.getHeightInDefaultUnit(this, height), Utils.getWeightInDefaultUnit(this, targetWeight), 
								targetDate, athlete);
				}

		    	// The bitmap overload of addUser is used only while the cropped image is still
		    	// usable.
		    	if (saveImage != null && !saveImage.isRecycled())
				{
					User.addUser(this, sdb.getHelper().getConnectionSource(), user, saveImage);
				}
				else
				{
					User.addUser(this, sdb.getHelper().getConnectionSource(), user);
				}
		    	

				SharedPreferences settings = getSharedPreferences( "CurrentUser", Activity.MODE_PRIVATE );
				SharedPreferences.Editor preferencesEditor = settings.edit();

				//If this is the first user, update the current user info in preferences
				if(users.isEmpty())
				{
					// Store the new user as the current user
					preferencesEditor.putInt("UserPosition", 0);
					// The id is read after addUser, so the new user becomes the current user at
					// position 0 only when no other user existed.
					preferencesEditor.putInt("UserID", user.getId());
					preferencesEditor.commit();
				}

				// These flags are written for every successful save, whether or not the user is
				// the first.
				preferencesEditor.putBoolean("showofflinemessage", false);
				preferencesEditor.putBoolean("firstLogin", false);
				preferencesEditor.commit();
				finish();		
		    }
			catch(Exception e)
			{
				e.printStackTrace();
				// Any failure during lookup or saving shows an error and keeps the screen open
				// with its values.
				MyDialog.dialog(this, getString(R.string.attention), getString(R.string.proceed_error));
			}
		}
	}
	
	/**
	 * Creates the dialog menu in order to select the photo
	 * of the respective user from external sources.
	 */
	private void createDialog()
	{	
		// Item 0 is preselected, but tapping either item acts at once, and the negative button
		// closes the dialog without picking anything.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.select_photo))
	    .setIcon(android.R.drawable.ic_dialog_info)
	    .setSingleChoiceItems
	    (
	    	new CharSequence[] { 
	    		getString(R.string.take_new_picture), 
	    		getString(R.string.choose_from_library), 
	    	},
	    	0, 
		    new DialogInterface.OnClickListener()
		    {
		        public void onClick(DialogInterface dialog, int which)
		        {
					File path = new File(AppData.APP_PHOTO_FOLDER);
					// The photo folder is created before either choice so the camera can write
					// into it and later PNG writes have a target.
					path.mkdirs(); 
					
					switch (which)
		            {
						case 0:
							Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
				            // The timestamped name is stored in photoPath before the camera
				            // starts, because onActivityResult rebuilds the file URI from it.
				            String tempPhotoPath = "photo" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".png";
				            File userPhoto = new File(AppData.APP_PHOTO_FOLDER, tempPhotoPath);
		            		photoPath = tempPhotoPath;
				            outputFileUri = Uri.fromFile(userPhoto);

					        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
					        startActivityForResult(cameraIntent, CAMERA_REQUEST_CODE); 
		            		break;
		            	case 1:
		                    Intent intent = new Intent();
		                    intent.setType("image/*");
		                    intent.setAction(Intent.ACTION_GET_CONTENT);
		                    // A chooser over ACTION_GET_CONTENT accepts any image type, and the
		                    // result arrives with GALLERY_REQUEST_CODE.
		                    startActivityForResult(Intent.createChooser(intent, getString(R.string.select_photo)), GALLERY_REQUEST_CODE); 
		            		break;
		            }
					// The dialog is dismissed after either choice so it is not showing when the
					// picker returns.
					dialog.dismiss();
		        }
		    }
		)
	    .setNegativeButton(getString(R.string.cancel_btn), null)
	    .show();
	}
}
