/*
 * Exercises the add-user and edit-user forms end to end: typing into fields, filling list rows
 * through their editor activities, and pressing done. fill is the shared step for one row. It
 * clicks the row, takes the editor the form started, lets the test set values, presses done and
 * feeds the editor's result back, so each row is settled before the next is touched. After saving,
 * the tests load the user named by CurrentUser from the account's database and poll the backend
 * through served until the change has been sent. Photos arrive through MediaScan, a content
 * provider registered under the media store's authority.
 */
package com.veldenia.activity.user;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.*;

import com.google.gson.JsonObject;
import com.veldenia.AppTestCase;
import com.veldenia.R;
import com.veldenia.Object.LoginAccount;
import com.veldenia.Object.User;
import com.veldenia.activity.Main;
import com.veldenia.activity.input.*;
import com.veldenia.activity.tab.TabGroupActivity;
import com.veldenia.db.DataStoreHelper;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class UserFormsTest extends AppTestCase {

	/** Taps a row of the form's list, lets edit fill the editor it opens, presses done and hands the result back. */
	public static <A extends Activity> void fill(Activity form, int row, Class<A> editor, Consumer<A> edit) throws Exception {
		((ListView) form.findViewById(R.id.list)).performItemClick(null, row, row);
		// next gives back the activity the form started, typed as the editor class the caller
		// names.
		A input = next(form, editor);
		edit.accept(input);
		input.findViewById(R.id.done).performClick();
		// The form receives the editor's request intent, result code and result data, as if the
		// editor had returned normally.
		shadowOf(form).receiveResult(input.getIntent(), shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
	}

	/** What the stand-in holds of the account's "ba_users" or "measurements", by id. */
	public static Map<String, JsonObject> served(String email, String kind) {
		// Reads the backend's private "state" field and calls its items(email, kind) by
		// reflection. The map is keyed by remote id, which the tests take from getStackMobId.
		return ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(backend(), "state"), "items",
				ClassParameter.from(String.class, email), ClassParameter.from(String.class, kind));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static ConnectionSource db(Activity activity) {
		return DataStoreHelper.getInstance(activity).getSqliteStore().getHelper().getConnectionSource();
	}

	private static User current(Activity activity) throws Exception {
		// UserID defaults to 0 when no user has been chosen.
		return User.getUserWithId(db(activity), activity.getSharedPreferences("CurrentUser", 0).getInt("UserID", 0));
	}

	private static AddUser addUser(String email) throws Exception {
		createAccount(email, "secret1");
		Main main = signIn(email, "secret1");
		TabGroupActivity group = (TabGroupActivity) main.getLocalActivityManager().getActivity("users");
		// The TabUsers child is looked up by polling until it exists, and only then is add
		// clicked.
		waitFor(() -> group.getLocalActivityManager().getActivity("TabUsers") != null);
		Activity users = group.getLocalActivityManager().getActivity("TabUsers");
		users.findViewById(R.id.add).performClick();
		return next(users, AddUser.class);
	}

	@Test
	public void addUserStoresSendsAndMakesTheFirstOneCurrent() throws Exception {
		AddUser add = addUser("adds.user@example.com");
		// Unit "0" for both makes height feet and inches and weight pounds in the form's editors.
		add.getSharedPreferences("prefs", 0).edit().putString("height_unit", "0").putString("weight_unit", "0").commit();
		((EditText) add.findViewById(R.id.first_name)).setText("Ann");
		// Pressing done with only a first name must bring up the user_info_msg dialog. The test
		// dismisses it and goes on filling the form.
		add.findViewById(R.id.done).performClick();
		waitForDialog(string(R.string.user_info_msg)).dismiss();
		((EditText) add.findViewById(R.id.surname)).setText("Lee");
		((RadioButton) add.findViewById(R.id.female)).setChecked(true);
		// Row order is 0 birthday, 1 height, 2 target weight, 3 target date and 4 athlete.
		// DatePicker months count from 0, so 4 is May.
		fill(add, 0, InputDateActivity.class, e -> ((DatePicker) e.findViewById(R.id.datePicker)).updateDate(1990, 4, 17));
		// 5 ft 7 in is 67 in, and 67 × 2.54 gives the stored 170.18.
		fill(add, 1, InputFloatActivity.class, e -> {
			((EditText) e.findViewById(R.id.value_feet)).setText("5");
			((EditText) e.findViewById(R.id.value_inches)).setText("7");
		});
		// 132 lbs is stored as 60, in line with 2.2 lbs per kg.
		fill(add, 2, InputFloatActivity.class, e -> ((EditText) e.findViewById(R.id.value)).setText("132"));
		fill(add, 3, InputDateActivity.class, e -> ((DatePicker) e.findViewById(R.id.datePicker)).updateDate(2030, 0, 1));
		fill(add, 4, InputToggleButtonActivity.class, e -> ((ToggleButton) e.findViewById(R.id.value)).setChecked(true));
		add.findViewById(R.id.done).performClick();
		// The complete form finishes the activity, and Ann, as the account's first user, is the
		// one found through CurrentUser.
		assertTrue(add.isFinishing());
		User ann = current(add);
		Calendar birthday = Calendar.getInstance();
		birthday.setTimeInMillis(ann.getBirthday());
		assertEquals(1990, birthday.get(Calendar.YEAR));
		assertEquals("Lee Female", ann.getLastName() + " " + ann.getGender());
		assertEquals(170.18f, ann.getHeight(), 0.01f);
		assertEquals(60f, ann.getTargetWeight(), 0.01f);
		assertTrue(ann.getAthlete());
		// The remote id is filled only after the post returns, so the test polls before looking
		// Ann up on the backend.
		waitFor(() -> current(add).getStackMobId().length() > 0);
		assertEquals("Ann", served("adds.user@example.com", "ba_users").get(current(add).getStackMobId()).get("first_name").getAsString());
	}

	@Test
	public void editUserFromTheGlanceFillsTheFormAndSavesAndSends() throws Exception {
		createAccount("edits.user@example.com", "secret1");
		Main main = signIn("edits.user@example.com", "secret1");
		// Ann starts with height 165, target weight 60, no goal date and the athlete flag set;
		// everything but height must survive the edit.
		User ann = new User(LoginAccount.getAccountWithEmail(db(main), "edits.user@example.com"), null, "Ann", "Lee", "Female", 0L, 165f, 60f, null, true);
		User.addUser(main, db(main), ann);
		main.getSharedPreferences("CurrentUser", 0).edit().putInt("UserID", ann.getId()).commit();
		// Waiting for the remote id ensures the add has reached the backend before the picture is
		// changed.
		waitFor(() -> current(main).getStackMobId().length() > 0);
		// her picture is one that cannot be had now, and the host makes no bitmap of what is not there
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		ann.setPicture(API + "missing.png");
		// The DAO writes the new picture straight to the local row, bypassing User.addUser and its
		// sending.
		DaoManager.createDao(db(main), User.class).update(ann);
		// Main started again opens the glance of the current user.
		TabGroupActivity group = (TabGroupActivity) Robolectric.buildActivity(Main.class).setup().get().getLocalActivityManager().getActivity("users");
		waitFor(() -> group.getLocalActivityManager().getActivity("Glance") != null);
		Activity glance = group.getLocalActivityManager().getActivity("Glance");
		glance.findViewById(R.id.user_edit).performClick();
		EditUser edit = next(glance, EditUser.class);
		ListView list = edit.findViewById(R.id.list);
		assertEquals("Ann", text(edit, R.id.first_name));
		// The row view is built directly from the adapter, so its value can be read whether or not
		// the list has laid it out.
		assertEquals("165.0cm", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.field_value)).getText().toString());
		((EditText) edit.findViewById(R.id.surname)).setText("Park");
		// Row 1 is height, and typing 172 into its single value field stores 172.0.
		fill(edit, 1, InputFloatActivity.class, e -> ((EditText) e.findViewById(R.id.value)).setText("172"));
		edit.findViewById(R.id.done).performClick();
		assertTrue(edit.isFinishing());
		User saved = current(main);
		// Only the surname and height change. The target weight, the athlete flag and the
		// unreachable picture address must come back as they were.
		assertEquals("Park 172.0 60.0 true " + API + "missing.png", saved.getLastName() + " " + saved.getHeight() + " " + saved.getTargetWeight() + " "
				+ saved.getAthlete() + " " + saved.getPicture());
		// Polls until the backend's last_name reads "Park", showing the edit was sent as well as
		// saved.
		waitFor(() -> "Park".equals(served("edits.user@example.com", "ba_users").get(saved.getStackMobId()).get("last_name").getAsString()));
	}

	/** The host's media store, which the camera intent's file Uri passes through: it leaves the Uri a file. */
	public static class MediaScan extends SearchRecentSuggestionsProvider {
		@Override
		public boolean onCreate() {
			// Returning true lets Robolectric set the provider up.
			return true;
		}

		@Override
		public Bundle call(String method, String path, Bundle extras) {
			// The method name and extras are ignored; the path passed in comes back as a file Uri
			// under EXTRA_STREAM.
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}
	}

	@Test
	public void aPhotoFromTheCameraOrTheGalleryShowsAndIsKeptWithTheUser() throws Exception {
		// Registering MediaScan under MediaStore.AUTHORITY sends the form's media store calls to
		// it.
		Robolectric.setupContentProvider(MediaScan.class, MediaStore.AUTHORITY);
		AddUser add = addUser("photo.user@example.com");
		ImageView photo = add.findViewById(R.id.user_photo);
		Bitmap before = null;
		// Choice 0 is the camera and 1 the gallery, in the order of the picker dialog's items.
		for (int choice = 0; choice < 2; choice++) {
			photo.performClick();
			((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, choice, choice);
			Intent request = shadowOf(add).getNextStartedActivityForResult().intent;
			// The camera request names its output file through EXTRA_OUTPUT, so that Uri is used.
			// The gallery result instead points at a file the test makes in the cache directory.
			Uri picture = choice == 0 ? request.getParcelableExtra(MediaStore.EXTRA_OUTPUT) : Uri.fromFile(new File(add.getCacheDir(), "gallery.png"));
			try (FileOutputStream out = new FileOutputStream(picture.getPath())) {
				// A 200x150 PNG is written to that file before the result is delivered.
				Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			shadowOf(add).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picture));
			Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
			// Whatever the source size, the shown photo is 58 px wide. assertNotSame checks that
			// the gallery pick replaced the camera's bitmap; the first pass compares against null.
			assertEquals(58, shown.getWidth());
			assertNotSame(before, shown);
			before = shown;
		}
		((EditText) add.findViewById(R.id.first_name)).setText("Ann");
		// Row 0 is completed without changes, so the date editor's own value is kept.
		fill(add, 0, InputDateActivity.class, e -> { });
		fill(add, 1, InputFloatActivity.class, e -> ((EditText) e.findViewById(R.id.value)).setText("170"));
		add.findViewById(R.id.done).performClick();
		String picture = current(add).getPicture();
		assertTrue(picture, picture.startsWith("file://") && new File(picture.substring(7)).length() > 0);
		waitFor(() -> current(add).getStackMobId().length() > 0);
		// On the backend, profile_pic holds an http address rather than the local file Uri.
		assertTrue(served("photo.user@example.com", "ba_users").get(current(add).getStackMobId()).get("profile_pic").getAsString().startsWith("http"));
	}
}
