/*
 * Robolectric tests of the settings tab. openSettings() creates and signs in an account and
 * switches to tab 4; after each click, top() fetches the tab group's current screen. Rows of the
 * preference list lead to unit choices, to the account screen with sign-out, password and
 * merchant-code changes, and to the device screen. Several tests check the server through send()
 * or cut the connection with offline(). The main field is set by openSettings() and read by top(),
 * so openSettings() must run first.
 */
package com.veldenia.activity.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.support.ConnectionSource;
import com.veldenia.AppTestCase;
import com.veldenia.Object.LoginAccount;
import com.veldenia.Object.Reading;
import com.veldenia.Object.User;
import com.veldenia.R;
import com.veldenia.activity.Login;
import com.veldenia.activity.Main;
import com.veldenia.activity.setting.Account;
import com.veldenia.activity.setting.Device;
import com.veldenia.activity.setting.ModifyAccount;
import com.veldenia.activity.setting.ModifyMerchantCode;
import com.veldenia.db.DataStoreHelper;
import com.veldenia.view.GroupUsers;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsTabTest extends AppTestCase {

	/**
	 * The application context, through which the app's shared preference files are read and
	 * written.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	private Main main;

	/** Signs in with a new account and opens the settings tab. */
	private TabSettings openSettings(String email) throws Exception {
		createAccount(email, "pw1");
		main = signIn(email, "pw1");
		main.getTabHost().setCurrentTab(4);
		// Idling lets the tab group start its first child, so top() returns the settings list.
		shadowOf(Looper.getMainLooper()).idle();
		return top();
	}

	@SuppressWarnings("unchecked")
	private <A extends Activity> A top() {
		TabGroupActivity group = (TabGroupActivity) main.getLocalActivityManager().getActivity("settings");
		// The cast is unchecked: the caller's target type decides it, so a screen of another type
		// fails with ClassCastException where the result is assigned.
		return (A) group.getLocalActivityManager().getCurrentActivity();
	}

	/** Clicks a row of the settings list (0 account, 1 weight, 2 height, 3 devices, 4 battery). */
	private void clickRow(TabSettings settings, int row) {
		// Clicks by position through the list shadow, then idles so the screen or dialog that was
		// started is up.
		shadowOf((ListView) settings.findViewById(android.R.id.list)).performItemClick(row);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void chooseUnit(TabSettings settings, int row, int entry) {
		clickRow(settings, row);
		// The row opens a choice dialog; entry n picks the nth unit in its list.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String summary(TabSettings settings, int key) {
		// Looks the preference up by its key string from resources.
		return settings.findPreference(string(key)).getSummary().toString();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static void ok(Dialog dialog) {
		((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void unitsAreChosenInPairsAndShownElsewhere() throws Exception {
		// Written before the tab opens, so the battery row shows it as its summary.
		app.getSharedPreferences("prefs", 0).edit().putString(string(R.string.battery_level_key), "87%").commit();
		TabSettings settings = openSettings("units@example.com");
		ConnectionSource cs = DataStoreHelper.getInstance(app).getSqliteStore().getHelper().getConnectionSource();
		// A user with one 70 kg reading, used at the end to see that the chosen unit reaches the
		// users tab.
		User user = new User(LoginAccount.getAccountWithEmail(cs, "units@example.com"), null, "Ann", "Lee", "Female", 0L, 170f, 60f, null, false);
		User.addUser(app, cs, user);
		Reading reading = new Reading();
		reading.setUser(user);
		reading.setWeight(70f);
		reading.setMeasuringTime(1000L);
		reading.setModifiedDate(1000L);
		reading.setStackMobId("");
		Reading.addReading(app, cs, reading);
		assertEquals("87%", summary(settings, R.string.battery_level_key));
		assertEquals("Current unit: Kilograms", summary(settings, R.string.weight_key));

		chooseUnit(settings, 1, 0); // pounds brings feet
		assertEquals("Current unit: Pounds", summary(settings, R.string.weight_key));
		assertEquals("Current unit: Feet", summary(settings, R.string.height_key));
		chooseUnit(settings, 2, 1); // meters takes pounds to kilos
		assertEquals("Current unit: Kilograms", summary(settings, R.string.weight_key));
		chooseUnit(settings, 1, 2); // stones keep meters
		assertEquals("Current unit: Centimeters", summary(settings, R.string.height_key));
		chooseUnit(settings, 2, 0); // feet brings pounds
		assertEquals("Current unit: Pounds", summary(settings, R.string.weight_key));
		// After the last choice the weight unit is pounds, which is stored as "0".
		assertEquals("0", app.getSharedPreferences("prefs", 0).getString(string(R.string.weight_key), null));

		// The banner opens the website from resources with ACTION_VIEW.
		settings.findViewById(R.id.banner).performClick();
		Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(string(R.string.ba_website), web.getDataString());

		main.getTabHost().setCurrentTab(0); // the users tab, opened on its list at sign-in
		GroupUsers users = (GroupUsers) main.getLocalActivityManager().getActivity("users");
		// Clicking the first row opens the Glance screen, where 70 kg in pounds shows as 154.0
		// lbs.
		shadowOf((ListView) users.getLocalActivityManager().getActivity("TabUsers").findViewById(R.id.list)).performItemClick(0);
		assertEquals("154.0 lbs", text(users.getLocalActivityManager().getActivity("Glance"), R.id.glance_user_weight));
	}

	@Test
	public void signingOutReturnsToLoginWithTheSessionCleared() throws Exception {
		// Row 0 opens the account screen, which shows the signed-in email.
		clickRow(openSettings("out@example.com"), 0);
		Account account = top();
		assertEquals("out@example.com", text(account, R.id.user));
		account.findViewById(R.id.logout).performClick();
		// Signing out starts Login, finishes Main and clears the login flag and email in
		// CurrentUser.
		assertEquals(Login.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
		assertFalse(app.getSharedPreferences("CurrentUser", 0).getBoolean("Loggedin", true));
		assertEquals("", app.getSharedPreferences("CurrentUser", 0).getString("UserEmail", null));
	}

	private ModifyAccount openModifyAccount(String email) throws Exception {
		// Row 0 opens the account screen, whose modify button leads to the password form.
		clickRow(openSettings(email), 0);
		((Account) top()).findViewById(R.id.mod_acc).performClick();
		return top();
	}

	/**
	 * Fills the old, new and confirm fields and presses confirm; the outcome shows in a dialog the
	 * caller waits for.
	 */
	private static void changePassword(ModifyAccount modify, String old, String password, String confirm) {
		type(modify, R.id.old_pw, old);
		type(modify, R.id.new_pw, password);
		type(modify, R.id.confirm_pw, confirm);
		modify.findViewById(R.id.confirm).performClick();
	}

	private static int signInOnTheStandIn(String email, String password) throws Exception {
		// Posts a password grant form to the auth endpoint and returns the HTTP status, where 200
		// means the server accepts the pair; the email and password are not encoded.
		return send("POST", "auth", "grant_type=password&username=" + email + "&password=" + password, null);
	}

	@Test
	public void changingThePasswordMakesTheNewOneWork() throws Exception {
		changePassword(openModifyAccount("pw@example.com"), "pw1", "pw2", "pw2");
		// OK on the success dialog returns to the account screen.
		ok(waitForDialog(string(R.string.pw_change_success)));
		assertTrue(top() instanceof Account);
		assertEquals(200, signInOnTheStandIn("pw@example.com", "pw2"));
		// The CurrentUser entry keyed by the email must not hold the new password as typed.
		assertNotEquals("pw2", app.getSharedPreferences("CurrentUser", 0).getString("pw@example.com", null));
		// Signing in offline with the new password must still work, so the locally kept credential
		// was updated as well.
		offline();
		signIn("pw@example.com", "pw2");
	}

	@Test
	public void passwordChangeRefusesEmptyMismatchedWrongAndOffline() throws Exception {
		ModifyAccount modify = openModifyAccount("pwcheck@example.com");
		// Each refusal is tried in turn on the same form: empty old password, mismatched
		// confirmation, wrong old password, then no connection.
		changePassword(modify, "", "pw2", "pw2");
		ok(waitForDialog(string(R.string.fill_all_field_msg)));
		changePassword(modify, "pw1", "pw2", "pw3");
		ok(waitForDialog(string(R.string.pw_not_match)));
		changePassword(modify, "wrong", "pw2", "pw2");
		ok(waitForDialog(string(R.string.incorrect_old_pw)));
		offline();
		changePassword(modify, "pw1", "pw2", "pw2");
		ok(waitForDialog(string(R.string.connect_to_internet)));
		// The old password still works on the server, so none of the refused attempts changed it.
		assertEquals(200, signInOnTheStandIn("pwcheck@example.com", "pw1"));
	}

	@Test
	public void merchantCodeIsChangedOnTheStandInAndHereButNotOffline() throws Exception {
		clickRow(openSettings("merc@example.com"), 0);
		((Account) top()).findViewById(R.id.mod_merc_code).performClick();
		ModifyMerchantCode merchant = top();
		type(merchant, R.id.merc_code, "SHOP42");
		merchant.findViewById(R.id.done).performClick();
		waitFor(() -> top() instanceof Account);
		ConnectionSource cs = DataStoreHelper.getInstance(app).getSqliteStore().getHelper().getConnectionSource();
		// The stored link comes from the server's reply, so a match shows the change went through
		// online.
		assertEquals("SHOP42", LoginAccount.getAccountWithEmail(cs, "merc@example.com").getMerchantLink()); // the stand-in's answer

		offline();
		((Account) top()).findViewById(R.id.mod_merc_code).performClick();
		merchant = top();
		// Offline, the form opens with the saved code, and a new code is refused with the offline
		// message and not stored.
		assertEquals("SHOP42", text(merchant, R.id.merc_code));
		type(merchant, R.id.merc_code, "SHOP43");
		merchant.findViewById(R.id.done).performClick();
		waitForDialog(string(R.string.offline_connection));
		assertEquals("SHOP42", LoginAccount.getAccountWithEmail(cs, "merc@example.com").getMerchantLink());
	}

	@Test
	public void deviceShowsTheScaleLastConnected() throws Exception {
		// The measure tab's keys in the default shared preferences hold the last device's name and
		// address, which the device screen shows as model and serial number.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(TabMeasure.KEY_DEFAULT_CONNECTED_DEVICE, "VeldeNia Scale")
				.putString(TabMeasure.KEY_DEFAULT_CONNECTED_DEVICE_MAC_ADDRESS, "00:11:22:AA:BB:CC").commit();
		clickRow(openSettings("dev@example.com"), 3);
		Device device = top();
		assertEquals("VeldeNia Scale", text(device, R.id.model_number));
		assertEquals("00:11:22:AA:BB:CC", text(device, R.id.serial_number));
		// Back returns the tab group to the settings list.
		device.findViewById(R.id.back).performClick();
		assertTrue(top() instanceof TabSettings);
	}
}
