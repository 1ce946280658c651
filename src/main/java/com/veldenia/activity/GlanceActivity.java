/*
 * Shows one user's summary screen: name, picture, date of the latest measurement, and the weight,
 * body-fat and BMI figures with trend arrows. The user id comes from the launching intent, and
 * every onResume reloads the user and their readings from the local SQLite store, so edits made in
 * EditUser appear on return. onResume sets the shared connectionSource before it calls
 * setUserProfile and setWeightView, and both query readings through it. The picture is loaded on a
 * worker thread and handed back to the UI thread. The two buttons open the users tab in the parent
 * tab group or the user editor.
 */
package com.veldenia.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldenia.Object.Reading;
import com.veldenia.Object.User;
import com.veldenia.R;
import com.veldenia.activity.tab.TabGroupActivity;
import com.veldenia.activity.tab.TabUsers;
import com.veldenia.activity.user.EditUser;
import com.veldenia.common.MyImageHelper;
import com.veldenia.common.MyNetworkHelper;
import com.veldenia.common.Utils;
import com.veldenia.db.DataStoreHelper;
import com.veldenia.view.ArrowImageView;
import com.veldenia.view.ArrowImageView.State;
import com.veldenia.view.BMIResultView;
import com.veldenia.view.WeightView;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.cydenex.datastore.sqlite.SqliteStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GlanceActivity extends Activity implements View.OnClickListener {
	/**
	 * Intent extra key for the user id; a missing extra or a value of 0 counts as no user and
	 * closes the screen.
	 */
	public final static String TAG_USER_ID = "user-id";
	/**
	 * Number of newest readings fetched for the trend arrows: the latest reading and the one
	 * before it.
	 */
	private static final long LIMIT = 2L;
	/**
	 * Reassigned on every onResume and read by setUserProfile and setWeightView, so those must
	 * only run after it is set.
	 */
	private ConnectionSource connectionSource;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.glance);

		// Calling finish() inside onCreate skips onResume, so onResume only runs with a non-zero
		// id.
		if (getIntent() == null
				|| getIntent().getIntExtra(TAG_USER_ID, 0) == 0) {
			finish();
		} else {
			findViewById(R.id.glance_icon).setOnClickListener(this);
			findViewById(R.id.user_edit).setOnClickListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		int userId = getIntent().getIntExtra(TAG_USER_ID, 0);
		SqliteStore dataStore = DataStoreHelper.getInstance(this).getSqliteStore();
		connectionSource = dataStore.getHelper().getConnectionSource();
		try {
			// Any exception here, including a null user for an unknown id, is caught and printed,
			// and the views keep whatever they showed before.
			User user = User.getUserWithId(connectionSource, userId);
			SharedPreferences settings = getSharedPreferences("CurrentUser", MODE_PRIVATE);
			SharedPreferences.Editor edit = settings.edit();
			// Records the shown user's id in the CurrentUser preferences; commit writes
			// synchronously before the views are filled.
			edit.putInt("UserID", user.getId()).commit();
			setUserProfile(user);
			setWeightView(user);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills the name and picture, then looks up the newest reading for the date label; a query
	 * failure is printed and leaves the label unchanged.
	 */
	private void setUserProfile(final User user) {
		TextView name = (TextView) findViewById(R.id.user_name);
		name.setText(user.getFirstName() + " " + user.getLastName());
		final ImageView imageView = (ImageView) findViewById(R.id.user_image);
		boolean isIconDefault = true;
		if (user.getPicture() != null) {
			if (user.getPicture().compareTo("") != 0) {
				isIconDefault = false;
				// The bitmap lookup may hit the network or storage, so it runs off the UI thread;
				// null or empty picture paths skip it and keep the default icon.
				new Thread(new Runnable() {

					@Override
					public void run() {
						// Tries sources in order: memory cache, HTTP (only when online), custom
						// bitmap, then gallery bitmap; each later source is tried only while the
						// result is still null.
						Bitmap b = MyImageHelper.getBitmapFromMemoryCache(user
								.getPicture());
						if (b == null) {
							if (MyNetworkHelper
									.isOnline(GlanceActivity.this))
								b = MyImageHelper
										.getAndCacheHttpBitmap(user
												.getPicture());

							if (b == null)
								b = MyImageHelper
										.getAndCacheCustomBitmap(user
												.getPicture());
							if (b == null)
								b = MyImageHelper
										.getAndCacheGalleryBitmap(user
												.getPicture());
						}

						final Bitmap result = b;

						// Views may only be touched on the UI thread; if every source failed,
						// result is null and the image view is cleared.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								imageView.setImageBitmap(result);
							}
						});
					}
				}).start();
			}
		}
		if (isIconDefault)
			imageView.setImageResource(R.drawable.icondefault);

		TextView latestMeasureDate = (TextView) findViewById(R.id.latest_measure_date);
		try {
			List<Reading> readingList = new ArrayList<Reading>();
			Dao<Reading, Integer> readingDao = DaoManager.createDao(
					connectionSource, Reading.class);
			QueryBuilder<Reading, Integer> readingQb = readingDao
					.queryBuilder();

			// Newest reading first, ordered by MeasuringTime descending, limited to one row for
			// this user.
			readingList.addAll(readingQb.limit(1L)
					.orderBy("MeasuringTime", false).where()
					.eq("UserId", user.getId()).query());
			if (readingList.size() != 0) {
				Reading latestReading = readingList.get(0);
				SimpleDateFormat sdf = new SimpleDateFormat("EEEE, dd MMMM, yyyy");
				// The label shows the modified date of that newest reading; with no readings the
				// label keeps its current text.
				String formatedData = sdf.format(latestReading.getModifiedDate());
				latestMeasureDate.setText(formatedData);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills the weight panel from the two newest readings and the oldest one; exceptions go to
	 * onResume, which catches them.
	 */
	private void setWeightView(final User user) throws Exception {
		WeightView weightView = (WeightView) findViewById(R.id.glance_weight);
		Dao<Reading, Integer> readingDao = DaoManager.createDao(
				connectionSource, Reading.class);
		QueryBuilder<Reading, Integer> readingQb = readingDao.queryBuilder();

		List<Reading> readingList = new ArrayList<Reading>();
		// At most LIMIT rows, newest first, so index 0 is the latest reading and index 1 the
		// previous one.
		readingList.addAll(readingQb.limit(LIMIT)
				.orderBy("MeasuringTime", false).where()
				.eq("UserId", user.getId()).query());
		// Resets limit, order and where clause so the same builder can be reused for the
		// oldest-reading query below.
		readingQb.clear();

		ArrowImageView weightArrow = (ArrowImageView) findViewById(R.id.weight_arrow);
		TextView weightDiffTitle = (TextView) findViewById(R.id.weight_different);
		TextView glanceBodyFat = (TextView) findViewById(R.id.weight_body_fat);
		ArrowImageView glanceBodyFatArrow = (ArrowImageView) findViewById(R.id.body_fat_arrow);
		TextView glanceBmi = (TextView) findViewById(R.id.glance_bmi);
		BMIResultView bmiResultView = (BMIResultView) findViewById(R.id.glance_bmi_result);
        
        // With no readings, every text field is blanked, both arrows show NO_CHANGES and the BMI
        // view gets 0.
        if (readingList.size() == 0) {
            TextView userWeightDate = (TextView) findViewById(R.id.glance_user_weight);
            userWeightDate.setSelected(true);
            userWeightDate.setText("");
            TextView target = (TextView) findViewById(R.id.glance_target_weight);
            target.setText("");
            target.setSelected(true);
            TextView timeLeft = (TextView) findViewById(R.id.days_left);
            timeLeft.setText("");
            timeLeft.setSelected(true);
            weightArrow.setState(State.NO_CHANGES);
            weightDiffTitle.setText("");
            glanceBodyFat.setText("");
            glanceBodyFatArrow.setState(State.NO_CHANGES);
            glanceBmi.setText("");
            bmiResultView.setBmi(0);
        }else {
    		Reading latestReading = readingList.get(0);
    		weightView.setWeight(Utils.getConvertedWeight(this,
    				latestReading.getWeight()));
    		weightView.setTargetWeight(Utils.getConvertedWeight(this,
    				user.getTargetWeight()));
    		if (user.getTargetDate() != null)
    			weightView.setDatesLeft(new Date(user.getTargetDate()));
    
    		Reading secondReading = null;
    		// Only one reading: there is nothing to compare, so secondReading stays null, which
    		// the body-fat code also relies on.
    		if (readingList.size() < LIMIT)
    			weightArrow.setState(State.NO_CHANGES);
    		else {
    			secondReading = readingList.get(1);
    			// If either weight is null the arrow keeps its previous state. Example: latest 80,
    			// previous 82 gives DOWN; 82 then 80 gives UP.
    			if (latestReading.getWeight() != null
    					&& secondReading.getWeight() != null) {
    				if (latestReading.getWeight().equals(secondReading.getWeight()))
    					weightArrow.setState(State.NO_CHANGES);
    				else if (latestReading.getWeight() > secondReading.getWeight()) {
    					weightArrow.setState(State.UP);
    				} else if (latestReading.getWeight() < secondReading
    						.getWeight()) {
    					weightArrow.setState(State.DOWN);
    				}
    			}
    		}
    		// weight different
    		readingList.clear();
    		// Oldest reading for the user (ascending, one row); the query above already found a
    		// reading for this user, so the list is non-empty.
    		readingList.addAll(readingQb.limit(1L)
    				.orderBy("MeasuringTime", true).where()
    				.eq("UserId", user.getId()).query());
    		Reading firstReading = readingList.get(0);
    		float weightDifferent = 0;
    		if (latestReading.getWeight() != null
    				&& firstReading.getWeight() != null)
    			weightDifferent = latestReading.getWeight()
    					- firstReading.getWeight();
    
    		// The sign is tested after conversion; a negative difference selects the lost-weight
    		// text and is then made positive.
    		weightDifferent = Utils.getConvertedWeight(this,
    				weightDifferent);
    		String weightUnit = getWeightUnit();
    		String weightDiffString = "";
    		if (weightDifferent < 0) {
    			weightDiffString = getString(R.string.lost_weight);
    			weightDifferent = Math.abs(weightDifferent);
    		} else
    			weightDiffString = getString(R.string.gain_weight);
    
    		// The "%s" placeholder gets the float and the unit, e.g. a converted difference of
    		// -5.0 with unit "kg" yields the lost-weight text with "5.0kg".
    		weightDiffString = weightDiffString.replace("%s", weightDifferent
    				+ weightUnit);
    		weightDiffTitle.setText(weightDiffString);
    
    		// - Glance Icon - Body Fat
    		float bodyFat = 0;
    		// With two readings the arrow compares body fat, and the number shown is the latest
    		// value; if either value is null, bodyFat stays 0 and the text is blanked.
    		if (secondReading != null) {
    			if (secondReading.getBodyFat() != null
    					&& latestReading.getBodyFat() != null) {
    				bodyFat = latestReading.getBodyFat();
    				if (latestReading.getBodyFat().equals(secondReading.getBodyFat())) {
    					glanceBodyFatArrow.setState(State.NO_CHANGES);
    				} else if (latestReading.getBodyFat() > secondReading
    						.getBodyFat()) {
    					glanceBodyFatArrow.setState(State.UP);
    				} else if (latestReading.getBodyFat() < secondReading
    						.getBodyFat()) {
    					bodyFat = Math.abs(bodyFat);
    					glanceBodyFatArrow.setState(State.DOWN);
    				}
    			}
    		} else {
    			if (latestReading.getBodyFat() != null)
    				bodyFat = latestReading.getBodyFat();
    
    			glanceBodyFatArrow.setState(State.NO_CHANGES);
    		}
    		// The cast truncates, so 23.7 shows as "23%"; zero or absent body fat shows nothing.
    		if (bodyFat > 0)
    			glanceBodyFat.setText(((long) bodyFat) + "" + "%");
    		else
    			glanceBodyFat.setText("");
    
    		// - Glance icon - BMI
    		float bmi = Utils.getRoundedValue(latestReading.getBMI());
    		// A rounded BMI of 0 or less blanks the text, but the result view still receives the
    		// value.
    		if (bmi > 0)
    			glanceBmi.setText(Utils.getRoundedValue(latestReading.getBMI())
    					+ "" + getString(R.string.bmi_unit));
    		else
    			glanceBmi.setText("");
    		bmiResultView.setBmi(bmi);
        }
	}

	@Override
	public void onClick(View view) {
		// The icon opens the users tab inside the parent tab group; the edit button opens the
		// editor for this same user.
		switch (view.getId()) {
		case R.id.glance_icon:
			// This screen must be hosted in a TabGroupActivity, or the cast fails; CLEAR_TOP is
			// set so an existing TabUsers instance is reused instead of another being stacked.
			TabGroupActivity parentActivity = (TabGroupActivity) getParent();
			Intent i = new Intent(this, TabUsers.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			parentActivity.startChildActivity("TabUser", i);
			break;
		case R.id.user_edit:
			Intent editIntent = new Intent(this, EditUser.class);
			// Copies all extras, so EditUser receives the same user-id; when it returns, onResume
			// reloads the data.
			editIntent.putExtras(getIntent().getExtras());
			startActivityForResult(editIntent, 0);
			break;
		}
	}

	/**
	 * Maps the stored unit setting to its display label: "0" gives lbs, "1" kg and "2" st; any
	 * other number gives an empty string, and a non-numeric value makes Integer.valueOf throw.
	 */
	private String getWeightUnit() {
		SharedPreferences preferences = getSharedPreferences("prefs",
				Activity.MODE_PRIVATE);
		String weightUnit = preferences.getString(
				getResources().getString(R.string.weight_key), getResources()
						.getString(R.string.weight_default));

		String unit = "";
		switch (Integer.valueOf(weightUnit)) {
		case 0:
			unit = getString(R.string.lbs);
			break;
		case 1:
			unit = getString(R.string.kg);
			break;
		case 2:
			unit = getString(R.string.st);
			break;
		}
		return unit;
	}
}
