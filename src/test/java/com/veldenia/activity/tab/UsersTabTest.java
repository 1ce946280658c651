/*
 * Drives the Main screen's users tab under Robolectric. It checks the glance of the current user,
 * switching users from the list, and deleting users with a sideways fling. signInAs must run first
 * in each test, because it fills the cs and account fields that addUser, addReading and
 * awaitVersioning rely on. Users and readings are written straight into the account's database,
 * and then a fresh Main is built so its tabs read them. child reaches into Main's "users" group
 * for the hosted Glance and TabUser activities, and the CurrentUser preferences carry the chosen
 * user between launches.
 */
package com.veldenia.activity.tab;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.support.ConnectionSource;
import com.veldenia.AppTestCase;
import com.veldenia.Object.LoginAccount;
import com.veldenia.Object.Reading;
import com.veldenia.Object.User;
import com.veldenia.R;
import com.veldenia.activity.GlanceActivity;
import com.veldenia.activity.Main;
import com.veldenia.db.DataStoreHelper;
import com.veldenia.view.BMIResultView;
import com.veldenia.view.GroupUsers;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class UsersTabTest extends AppTestCase {

	private final Context app = RuntimeEnvironment.getApplication();
	private ConnectionSource cs;
	private LoginAccount account;

	/** Signs in with a new account and gives its local database. */
	private void signInAs(String email) throws Exception {
		createAccount(email, "pw1");
		signIn(email, "pw1");
		cs = DataStoreHelper.getInstance(app).getSqliteStore().getHelper().getConnectionSource();
		account = LoginAccount.getAccountWithEmail(cs, email);
	}

	private void awaitVersioning(int versioning) throws Exception {
		// Reloads the account on every poll, because the account field is read once at sign-in and
		// its versioning is never refreshed.
		waitFor(() -> LoginAccount.getAccountWithId(cs, account.getId()).getVersioning() == versioning);
	}

	private User addUser(String name, Long targetDate) throws Exception {
		// Every user is a female "Lee" born at epoch 0, with height 170, target weight 60 and no
		// athlete flag. A null targetDate means no goal date.
		User user = new User(account, null, name, "Lee", "Female", 0L, 170f, 60f, targetDate, false);
		User.addUser(app, cs, user);
		return user;
	}

	private void addReading(User user, float weight, float fat, float bmi, long time) throws Exception {
		Reading reading = new Reading();
		reading.setUser(user);
		reading.setWeight(weight);
		reading.setBodyFat(fat);
		reading.setBMI(bmi);
		reading.setMeasuringTime(time);
		reading.setModifiedDate(time);
		// The remote id starts empty. DataLayerTest expects a 36-character one only after a post
		// succeeds.
		reading.setStackMobId("");
		Reading.addReading(app, cs, reading);
	}

	@SuppressWarnings("unchecked")
	private static <A> A child(Main main, String id) {
		// There are two levels of LocalActivityManager: Main hosts the "users" GroupUsers
		// activity, which hosts the children by id. The cast to A is unchecked, so a wrong id or
		// type fails at the caller.
		return (A) ((GroupUsers) main.getLocalActivityManager().getActivity("users")).getLocalActivityManager().getActivity(id);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void usersTabOpensOnTheGlanceOfTheChosenUser() throws Exception {
		signInAs("glance@example.com");
		addUser("Ann", null);
		// Bea's goal date is ten days of 86400000 ms ahead, which the glance must show as "10 days
		// left".
		User bea = addUser("Bea", System.currentTimeMillis() + 10 * 86400000L);
		// The later reading (time 2000) is current. Weight goes from 72 to 70 and body fat from 30
		// to 28, so both arrows are expected to point down.
		addReading(bea, 72f, 30f, 25.5f, 1000L);
		addReading(bea, 70f, 28f, 24.2f, 2000L);
		// Naming Bea's id in CurrentUser makes the glance open on her instead of Ann.
		app.getSharedPreferences("CurrentUser", 0).edit().putInt("UserID", bea.getId()).commit();
		// Weight unit "0" shows pounds. The expected texts follow 2.2 lbs per kg: 70 gives 154.0,
		// the target of 60 gives 132.0, and the 2 kg lost since the first reading give 4.4.
		app.getSharedPreferences("prefs", 0).edit().putString("weight_unit", "0").commit();
		// setup runs the full lifecycle, so the tabs and the Glance child exist when it returns.
		GlanceActivity glance = child(Robolectric.buildActivity(Main.class).setup().get(), "Glance");
		assertEquals("Bea Lee", text(glance, R.id.user_name));
		// Bea has no picture, so the default icon resource is expected.
		assertEquals(R.drawable.icondefault, shadowOf(((ImageView) glance.findViewById(R.id.user_image)).getDrawable()).getCreatedFromResId());
		assertEquals("154.0 lbs", text(glance, R.id.glance_user_weight));
		assertEquals("132.0 lbs", text(glance, R.id.glance_target_weight));
		assertEquals("10 days left", text(glance, R.id.days_left));
		assertEquals(R.drawable.arrow_down, shadowOf(((ImageView) glance.findViewById(R.id.weight_arrow)).getDrawable()).getCreatedFromResId());
		assertEquals("You have lost 4.4 lbs since your first reading", text(glance, R.id.weight_different));
		assertEquals(R.drawable.arrow_down, shadowOf(((ImageView) glance.findViewById(R.id.body_fat_arrow)).getDrawable()).getCreatedFromResId());
		assertEquals("28%", text(glance, R.id.weight_body_fat));
		assertEquals("24.2kg/m²", text(glance, R.id.glance_bmi));
		Rect pointer = ReflectionHelpers.getField(glance.findViewById(R.id.glance_bmi_result), "pointerRect");
		assertEquals(92, pointer.left); // 10 px a unit from BMI 15 on the 250 px bar
		BMIResultView bar = glance.findViewById(R.id.glance_bmi_result);
		// At 10 px a unit, 39.9 and 40 would lie a pixel apart. Requiring the same left edge for
		// both checks that the pointer stops moving at the top end of the scale.
		bar.setBmi(40f);
		int atMaximum = ReflectionHelpers.<Rect>getField(bar, "pointerRect").left;
		bar.setBmi(39.9f);
		assertEquals(atMaximum, ReflectionHelpers.<Rect>getField(bar, "pointerRect").left);
	}

	@Test
	public void pickingAnotherUserMovesTheGlanceAndIsKept() throws Exception {
		signInAs("pick@example.com");
		// A real 80x80 PNG in the cache directory gives Ann a picture that decodes; Bea has none.
		File photo = new File(app.getCacheDir(), "ann.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		User.addUser(app, cs, new User(account, photo.getPath(), "Ann", "Lee", "Female", 0L, 170f, 60f, null, false));
		User bea = addUser("Bea", null);
		// No CurrentUser entry is written, so the glance opens on the first user, Ann.
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		GlanceActivity glance = child(main, "Glance");
		assertEquals("Ann Lee", text(glance, R.id.user_name));
		// The picture is set after the glance is shown, so the test polls until the image view
		// holds a BitmapDrawable.
		waitFor(() -> ((ImageView) glance.findViewById(R.id.user_image)).getDrawable() instanceof BitmapDrawable);
		// The glance icon brings up the TabUser list, where row 1 is Bea, the second user added.
		glance.findViewById(R.id.glance_icon).performClick();
		shadowOf((ListView) ((TabUsers) child(main, "TabUser")).findViewById(R.id.list)).performItemClick(1);
		assertEquals("Bea Lee", text(child(main, "Glance"), R.id.user_name));
		// The choice is written to CurrentUser, and a second Main built from scratch reads it back
		// and opens on Bea.
		assertEquals(bea.getId(), app.getSharedPreferences("CurrentUser", 0).getInt("UserID", 0));
		assertEquals("Bea Lee", text(child(Robolectric.buildActivity(Main.class).setup().get(), "Glance"), R.id.user_name));
	}

	/** Flings the row to the right, as a finger would, and gives back the dialog that asks what to do. */
	private static AlertDialog fling(ListView list, int row) {
		// Idling the main looper lets the list lay out its rows, so getChildAt can return the row.
		shadowOf(Looper.getMainLooper()).idle();
		View child = list.getChildAt(row);
		// The touches run through the vertical middle of the row.
		float y = child.getTop() + child.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// Down at x 20, a move to 120 after 50 ms, and up at 250 after 100 ms: a 230 px swipe to
		// the right in a tenth of a second.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 120, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 250, y, 0));
		// Whichever alert dialog was shown last is returned.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Deletes the row by a fling and gives back what is stored of the current user: position, id and name. */
	private String delete(ListView list, int row) {
		// BUTTON_POSITIVE confirms the deletion. Idling afterwards runs the work the click posted
		// before the preferences are read.
		fling(list, row).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		SharedPreferences current = app.getSharedPreferences("CurrentUser", 0);
		// -1 and null are the defaults for a missing key, so they tell an absent value apart from
		// a written 0.
		return current.getInt("UserPosition", -1) + " " + current.getInt("UserID", -1) + " " + current.getString("UserName", null);
	}

	@Test
	public void theCurrentUserStaysTheSameOrMovesToARemainingOneWhenUsersAreDeleted() throws Exception {
		signInAs("deletes@example.com");
		addUser("Ann", null);
		// Each add waits for versioning to reach its count before the next, so the three remote
		// adds finish one at a time before offline() is called.
		awaitVersioning(1);
		User bea = addUser("Bea", null);
		awaitVersioning(2);
		User cid = addUser("Cid", null);
		awaitVersioning(3);
		offline();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		((GlanceActivity) child(main, "Glance")).findViewById(R.id.glance_icon).performClick();
		// Row 2 makes Cid current, and the glance icon then reopens the list.
		shadowOf((ListView) ((TabUsers) child(main, "TabUser")).findViewById(R.id.list)).performItemClick(2);
		((GlanceActivity) child(main, "Glance")).findViewById(R.id.glance_icon).performClick();
		ListView list = ((TabUsers) child(main, "TabUser")).findViewById(R.id.list);
		// Deleting Ann at row 0 keeps Cid current, but his position drops from 2 to 1, and the
		// list's checked row follows.
		assertEquals("1 " + cid.getId() + " Cid Lee", delete(list, 0));
		assertEquals(1, list.getCheckedItemPosition());
		// Deleting Cid, now at row 1, moves the current user to the remaining Bea at position 0.
		assertEquals("0 " + bea.getId() + " Bea Lee", delete(list, 1));
		// With no users left, the position and id are written as 0 and the name reads back as
		// missing.
		assertEquals("0 0 null", delete(list, 0));
	}

	@Test
	public void flingingAUserSidewaysDeletesItHereAndOnTheStandIn() throws Exception {
		signInAs("fling@example.com");
		addUser("Ann", null);
		awaitVersioning(1); // one change at a time: each copies the stand-in's versioning here
		addUser("Bea", null);
		awaitVersioning(2);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		((GlanceActivity) child(main, "Glance")).findViewById(R.id.glance_icon).performClick();
		ListView list = ((TabUsers) child(main, "TabUser")).findViewById(R.id.list);
		// Row 1 is Bea, and the dialog's first item must be the delete_user text.
		AlertDialog dialog = fling(list, 1);
		assertEquals(string(R.string.delete_user), dialog.getListView().getAdapter().getItem(0));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The row leaves the list at once; versioning 3 then marks the remote delete as done.
		assertEquals(1, list.getCount());
		awaitVersioning(3);
		// Releasing every store and removing "<email>_ba.db" from the external files leaves no
		// local copy. Signing in again must therefore rebuild the data from the backend, where
		// only Ann remains.
		DataStoreHelper.getInstance(app).releaseAllSqliteStore();
		new File(app.getExternalFilesDir(null), "fling@example.com_ba.db").delete();
		signInAs("fling@example.com"); // downloads the stand-in's copy anew
		assertEquals("Ann", User.getUsersWithAccountId(cs, account.getId()).get(0).getFirstName());
		assertEquals(1, User.getUsersWithAccountId(cs, account.getId()).size());
	}
}
