/*
 * Checks that changes made offline, which land in OfflineLog, are sent when the app signs in
 * again. It also checks that a higher account version on the Backend leads to a download or to the
 * sync question. db() and version() read the current user's SQLite store through DataStoreHelper.
 * changeElsewhere raises the version on the Backend with the saved token, as a second client
 * would.
 */
package com.veldenia.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.cydenex.datastore.rest.oauth.MemoryToken;
import com.cydenex.datastore.schema.Model;
import com.cydenex.datastore.schema.Query;
import com.j256.ormlite.support.ConnectionSource;
import com.veldenia.AppTestCase;
import com.veldenia.Object.LoginAccount;
import com.veldenia.Object.OfflineLog;
import com.veldenia.Object.User;
import com.veldenia.R;
import com.veldenia.activity.setting.Device;
import com.veldenia.db.DataStoreHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class SyncTest extends AppTestCase {

	private static ConnectionSource db() {
		return DataStoreHelper.getInstance(RuntimeEnvironment.getApplication()).getSqliteStore().getHelper().getConnectionSource();
	}

	private static int version(String email) throws Exception {
		return LoginAccount.getAccountWithEmail(db(), email).getVersioning();
	}

	/** Adds a user while offline, which queues it in OfflineLog, and comes back online; with gone, a user added, changed and deleted first. */
	private static void addUserOffline(String email, String name, boolean gone) throws Exception {
		ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		NetworkInfo network = manager.getActiveNetworkInfo();
		offline();
		if (gone) {
			User user = new User(LoginAccount.getAccountWithEmail(db(), email), null, "Gone", "Lee", "Male", 0L, 180f, 80f, 0L, false);
			User.addUser(RuntimeEnvironment.getApplication(), db(), user);
			User.updateUser(RuntimeEnvironment.getApplication(), db(), user);
			User.deleteUserById(RuntimeEnvironment.getApplication(), user.getId(), db());
		}
		User.addUser(RuntimeEnvironment.getApplication(), db(), new User(LoginAccount.getAccountWithEmail(db(), email), null, name, "Lee", "Male", 0L, 180f, 80f, 0L, false));
		assertEquals(gone ? 4 : 1, Model.find(db(), OfflineLog.class, new Query()).size());
		shadowOf(manager).setActiveNetworkInfo(network);
	}

	/** Raises the account's version on the stand-in, as another device's change would. */
	private static void changeElsewhere(String email) throws Exception {
		String token = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("memory-token", null);
		// Sends "versioning+" with the bearer access token taken from the stored memory token, and
		// expects status 200.
		assertEquals(200, send("PUT", "ba_accounts/" + email, "{\"versioning+\":1}", MemoryToken.deserialize(token).getAccessToken()));
	}

	/**
	 * Presses the positive button of the sync question.
	 */
	private static void answerYes() throws Exception {
		((AlertDialog) waitForDialog(string(R.string.sync_db_text))).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void offlineChangesAreSentWhenTheAppSignsIn() throws Exception {
		createAccount("hal@example.com", "secret10");
		signIn("hal@example.com", "secret10");
		addUserOffline("hal@example.com", "Hal", true);
		// Relaunching with queued changes brings up the sync question before Main opens.
		Login login = LoginTest.launch();
		answerYes();
		next(login, Main.class);
		// The version goes from 0 to 1 once the queued changes are sent.
		waitFor(() -> version("hal@example.com") == 1);
		assertEquals(0, Model.find(db(), OfflineLog.class, new Query()).size());
		// The queue is empty and a single user is left, whose getStackMobId() value is 36
		// characters long.
		assertEquals(36, Model.find(db(), User.class, new Query()).get(0).getStackMobId().length());
		assertEquals(1, Model.find(db(), User.class, new Query()).size());
	}

	@Test
	public void aNewerVersionOnTheStandInBringsTheDownloadOrTheQuestion() throws Exception {
		createAccount("ida@example.com", "secret11");
		signIn("ida@example.com", "secret11");
		changeElsewhere("ida@example.com");
		// After one remote change, a relaunch reaches Main and the local version becomes 1.
		next(LoginTest.launch(), Main.class);
		assertEquals(1, version("ida@example.com"));
		ActivityController<Device> device = Robolectric.buildActivity(Device.class).setup();
		addUserOffline("ida@example.com", "Ida", false);
		// Now a queued user and a newer remote version exist together, and restarting Device
		// brings up the sync question.
		changeElsewhere("ida@example.com");
		device.pause().stop().restart().resume();
		answerYes();
		waitFor(() -> !device.get().progressDialog.isShowing());
		// From 1, the second remote change makes 2, and the test expects 3 once the queued user
		// has been handled and the log is empty.
		assertEquals(3, version("ida@example.com"));
		assertEquals(1, Model.find(db(), User.class, new Query()).size());
		assertEquals(0, Model.find(db(), OfflineLog.class, new Query()).size());
	}
}
