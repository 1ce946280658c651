/*
 * Robolectric tests of the readings tab on the signed-in main screen. user() creates and signs in
 * the account on its first call and adds users with readings; tab() makes one of them current and
 * switches to the tab. The tests then drive the list, the record view, the fling dialog, the add
 * and edit forms and the period email. The main and db fields are filled by the first user() call
 * and used by every helper after it, so user() must run before tab(), group() or readings().
 */
package com.veldenia.activity.tab;

import static com.veldenia.activity.user.UserFormsTest.fill;
import static com.veldenia.activity.user.UserFormsTest.served;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.veldenia.AppTestCase;
import com.veldenia.R;
import com.veldenia.Object.LoginAccount;
import com.veldenia.Object.OfflineLog;
import com.veldenia.Object.Reading;
import com.veldenia.Object.User;
import com.veldenia.activity.Main;
import com.veldenia.activity.input.InputDateTimeActivity;
import com.veldenia.activity.input.InputFloatActivity;
import com.veldenia.activity.input.InputStringActivity;
import com.veldenia.activity.record.AddRecord;
import com.veldenia.activity.record.EditRecord;
import com.veldenia.activity.record.SendEmail;
import com.veldenia.activity.record.ViewRecord;
import com.veldenia.db.DataStoreHelper;
import com.j256.ormlite.support.ConnectionSource;

import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class ReadingsTest extends AppTestCase {

	/**
	 * Stays null until the first user() call, which is how user() knows it still has to create and
	 * sign in the account.
	 */
	private Main main;
	/**
	 * Connection source of the local store, taken from the signed-in main screen and used for
	 * every reading and offline-log query here.
	 */
	private ConnectionSource db;

	/** Signs a new account in (once), and adds a user with readings of these weights (kg), made as TabMeasure makes them, until the stand-in has them. */
	private User user(String email, String name, float... weights) throws Exception {
		// Later calls reuse this session but look the account up by the email they are given, so
		// they must pass the same email as the first call.
		if (main == null) {
			createAccount(email, "secret1");
			main = signIn(email, "secret1");
			db = DataStoreHelper.getInstance(main).getSqliteStore().getHelper().getConnectionSource();
		}
		User user = new User(LoginAccount.getAccountWithEmail(db, email), null, name, "Lee", "Female", 0L, 165f, null, null, false);
		User.addUser(main, db, user);
		// one reading every two days at 00:00 from 10 March 2024, each a note but the first, BMI 22, 26, ...
		for (int i = 0; i < weights.length; i++)
			Reading.addReading(main, db, new Reading(main, user, weights[i], 20f, 50f, 22f + 4 * i, 40f, 3f,
					new GregorianCalendar(2024, 2, 10 + 2 * i, 0, 0).getTimeInMillis(), i == 0 ? "" : "n" + i));
		// Each reading gets a non-empty remote id once it has been uploaded; waiting for all of
		// them keeps later checks on ids and server data from racing the upload.
		waitFor(() -> readings(user).stream().allMatch(r -> r.getStackMobId().length() > 0));
		return user;
	}

	private List<Reading> readings(User user) throws Exception {
		// Sorted on measuring time with the flag false, which gives newest first; the add test
		// relies on this when it takes get(0).
		return Reading.getReadingByFieldAndOrder(db, "UserId", "" + user.getId(), "MeasuringTime", false);
	}

	/** Makes the user current and opens the readings tab. */
	private TabReadings tab(User user) {
		// Written before the tab switch so the tab lists this user's readings when it is shown.
		main.getSharedPreferences("CurrentUser", 0).edit().putInt("UserID", user.getId()).commit();
		// Index 2 is the readings tab, a tab group whose child named TabReadings is the list
		// screen.
		main.getTabHost().setCurrentTab(2);
		return (TabReadings) group().getLocalActivityManager().getActivity("TabReadings");
	}

	private TabGroupActivity group() {
		return (TabGroupActivity) main.getLocalActivityManager().getActivity("readings");
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Flings the row to the left, as a finger would; a row past the last one is the empty room below it. */
	private static void fling(ListView list, int row) {
		// Idling first lets the list lay out, so getChildAt and the row heights are real.
		shadowOf(Looper.getMainLooper()).idle();
		// A row at or past the child count falls back to the last child and aims 1.5 heights down,
		// into the space below it; with two rows, row 2 lands half a row under row 1.
		View child = list.getChildAt(Math.min(row, list.getChildCount() - 1));
		float y = child.getTop() + child.getHeight() * (row < list.getChildCount() ? 0.5f : 1.5f);
		long t = SystemClock.uptimeMillis();
		// Down at x 300, a move to 200 and up at 50 within 40 ms make a fast 250 px swipe to the
		// left along one row.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 50, y, 0));
	}

	@Test
	public void theListShowsTheCurrentUsersReadingsNewestFirstInTheChosenUnit() throws Exception {
		// Weight unit "0" shows pounds: 70 kg reads 154.0 lbs and 60 kg reads 132.0 lbs.
		RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit().putString("weight_unit", "0").commit();
		User ann = user("lists.readings@example.com", "Ann", 60f, 70f);
		user("lists.readings@example.com", "Bob", 90f);
		ListView list = tab(ann).findViewById(R.id.list);
		// Bob's reading is left out, so only Ann's two readings are counted.
		assertEquals(2, list.getCount());
		View newest = list.getAdapter().getView(0, null, list), oldest = list.getAdapter().getView(1, null, list);
		// The newest row is the second reading: 70 kg and BMI 22 + 4 × 1 = 26, which falls in the
		// overweight band.
		assertEquals("154.0 lbs 26.0kg/m² (Overweight) 12 Mar 2024 12:00 AM", text(newest, R.id.weight) + " " + text(newest, R.id.bmi)
				+ " " + text(newest, R.id.bmi_condition) + " " + text(newest, R.id.date));
		assertEquals("132.0 lbs (Normal weight)", text(oldest, R.id.weight) + " " + text(oldest, R.id.bmi_condition));
		// The note icon follows the note: the newest reading has "n1", the oldest an empty note.
		assertEquals(View.VISIBLE, newest.findViewById(R.id.icon_entry_note).getVisibility());
		assertEquals(View.GONE, oldest.findViewById(R.id.icon_entry_note).getVisibility());
	}

	@Test
	public void aReadingIsViewedFromTheListAndDeletedFromTheFlingDialog() throws Exception {
		// Unit "2" shows stones: 70 kg reads 11.0 st and the 3 kg bone reads 0.5 st.
		RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit().putString("weight_unit", "2").commit();
		TabReadings tab = tab(user("views.reading@example.com", "Ann", 60f, 70f));
		ListView list = tab.findViewById(R.id.list);
		// Position 0 is the newest reading, the one with note n1 and BMI 26.
		list.performItemClick(null, 0, 0);
		ViewRecord record = (ViewRecord) group().getLocalActivityManager().getActivity("ViewRecord");
		View view = record.getWindow().getDecorView();
		assertEquals("11.0 st BMI 26.0kg/m² (Overweight) n1 Bone 0.5 st", text(view, R.id.weight) + " " + text(view, R.id.bmi) + " "
				+ text(view, R.id.b_c) + " " + text(view, R.id.note) + " " + text(view, R.id.bone));
		// The user's name fills in after the other fields, so it is waited for rather than
		// asserted at once.
		waitFor(() -> "Ann Lee".equals(text(view, R.id.name)));
		record.findViewById(R.id.back).performClick();
		// Back removes ViewRecord from the tab group instead of only hiding it.
		assertNull(group().getLocalActivityManager().getActivity("ViewRecord"));
		// Offline, the delete below has to be queued in the offline log.
		offline();
		// The latest dialog is kept before flinging below the last row; it must still be the
		// latest afterwards, so that fling opened no dialog.
		Object shown = ShadowDialog.getLatestDialog();
		fling(list, 2);
		assertSame(shown, ShadowDialog.getLatestDialog());
		Reading oldest = (Reading) list.getItemAtPosition(1);
		// Flinging the oldest row opens its action dialog; list item 1 followed by OK deletes it.
		fling(list, 1);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getListView().performItemClick(null, 1, 1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> list.getCount() == 1);
		// The first log entry must name that delete by table, local id and remote id.
		OfflineLog log = OfflineLog.getAllOfflineLogOrderBy(db, false).get(0);
		assertEquals(OfflineLog.Action.DELETE.getValue() + " Reading " + oldest.getId() + " " + oldest.getStackMobId(),
				log.getAction() + " " + log.getTableName() + " " + log.getObjectId() + " " + log.getStackmobId());
	}

	@Test
	public void aReadingIsAddedByHandAndEditedKeepingWhatWasNotChanged() throws Exception {
		// Starts with a single 60 kg reading that has an empty note.
		TabReadings tab = tab(user("edits.reading@example.com", "Ann", 60f));
		tab.findViewById(R.id.add).performClick();
		AddRecord add = next(tab, AddRecord.class);
		// An empty form is refused first for having no value and then, once a weight is given, for
		// having no date.
		add.findViewById(R.id.save).performClick();
		waitForDialog(string(R.string.fill_one_field_msg)).dismiss();
		// Row 0 of the form is the weight, row 6 the date and row 7 the note; fill() opens the
		// row's input screen and applies the given edit.
		fill(add, 0, InputFloatActivity.class, e -> ((EditText) e.findViewById(R.id.value)).setText("65.5"));
		add.findViewById(R.id.save).performClick();
		waitForDialog(string(R.string.fill_date_msg)).dismiss();
		fill(add, 6, InputDateTimeActivity.class, e -> ((DatePicker) e.findViewById(R.id.datePicker)).updateDate(2024, 3, 1));
		fill(add, 7, InputStringActivity.class, e -> ((EditText) e.findViewById(R.id.value)).setText("by hand"));
		add.findViewById(R.id.save).performClick();
		assertTrue(add.isFinishing());
		// Pausing and resuming the tab activities makes the list reload and show the added
		// reading.
		main.getLocalActivityManager().dispatchPause(false);
		main.getLocalActivityManager().dispatchResume();
		ListView list = tab.findViewById(R.id.list);
		// The added reading is dated after the seeded one, so it heads the list.
		Reading added = (Reading) list.getItemAtPosition(0);
		assertEquals("2 65.5 by hand", list.getCount() + " " + added.getWeight() + " " + added.getOptionalNote());
		// Waits until the server holds the newest local reading under its remote id.
		waitFor(() -> served("edits.reading@example.com", "measurements").containsKey(readings(added.getUser()).get(0).getStackMobId()));

		// Row 1 is the seeded reading; its id is kept so it can be reloaded after the edit.
		int id = ((Reading) list.getItemAtPosition(1)).getId();
		// OK in this row's fling dialog opens the edit form for it.
		fling(list, 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// the screen is turned while it is open, which makes it anew from its saved state
		EditRecord edit = Robolectric.buildActivity(EditRecord.class, next(tab, EditRecord.class).getIntent()).setup().recreate().get();
		// Row 1 is body fat; the recreated form must still open it with the stored 20.0.
		fill(edit, 1, InputFloatActivity.class, e -> {
			assertEquals("20.0", text(e.getWindow().getDecorView(), R.id.value));
			((EditText) e.findViewById(R.id.value)).setText("18");
		});
		edit.findViewById(R.id.save).performClick();
		assertTrue(edit.isFinishing());
		Reading edited = Reading.getReadingById(db, id);
		// Only body fat changed to 18; weight 60, water 50, BMI 22, muscle 40 and bone 3 keep
		// their seeded values.
		assertEquals("60.0 18.0 50.0 22.0 40.0 3.0", edited.getWeight() + " " + edited.getBodyFat() + " " + edited.getTBW() + " "
				+ edited.getBMI() + " " + edited.getMuscle() + " " + edited.getBone());
		// The server copy gets the new fat value and still has muscle 40.
		waitFor(() -> served("edits.reading@example.com", "measurements").get(edited.getStackMobId()).get("fat").getAsFloat() == 18f);
		assertEquals(40f, served("edits.reading@example.com", "measurements").get(edited.getStackMobId()).get("muscle").getAsFloat(), 0f);
	}

	/**
	 * Opens the date dialog of the given row, sets that day in the seeded month and confirms, then
	 * idles so the choice is applied.
	 */
	private static void pick(Activity period, int row, int day) {
		period.findViewById(row).performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(2024, 2, day);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theReadingsOfAPeriodAreEmailed() throws Exception {
		tab(user("mails.readings@example.com", "Ann", 60f, 70f)).findViewById(R.id.period).performClick();
		SendEmail period = (SendEmail) group().getLocalActivityManager().getActivity("Period");
		// Next with no dates set must warn that every field is needed.
		period.findViewById(R.id.next).performClick();
		waitForDialog(string(R.string.fill_all_field_msg)).dismiss();
		// The readings lie on days 10 and 12, so days 1 to 5 find none, and day 12 alone finds
		// only the 70 kg reading.
		pick(period, R.id.from, 1);
		pick(period, R.id.to, 5);
		period.findViewById(R.id.next).performClick();
		waitForDialog(string(R.string.no_readings_msg)).dismiss();
		pick(period, R.id.from, 12);
		pick(period, R.id.to, 12);
		period.findViewById(R.id.next).performClick();
		// The mail goes out through a chooser whose wrapped intent is an ACTION_SEND carrying the
		// readings as text.
		Intent chooser = shadowOf(period).getNextStartedActivity();
		assertEquals(string(R.string.email_intent_title), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		String mail = send.getAction() + " " + send.getStringExtra(Intent.EXTRA_TEXT);
		// The 70 kg reading must be in the text and the 60 kg one left out.
		assertTrue(mail, mail.startsWith(Intent.ACTION_SEND + " ") && mail.contains("Weight: 70.0 kg") && !mail.contains("Weight: 60"));
	}
}
