/*
 * Checks the Login screen against the local Backend: configuration on launch, sign-in online and
 * offline, signing in by itself on relaunch, and the forgot-password and reset flows. Accounts are
 * registered through AppTestCase.createAccount. launch() builds Login and idles the main looper
 * for one second, so the splash has passed before any field is touched. Tests that need the form
 * after a sign-in first set "Loggedin" to false, because a relaunch while signed in goes straight
 * to Main.
 */
package com.veldenia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.veldenia.AppTestCase;
import com.veldenia.R;
import com.veldenia.common.AppData;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginTest extends AppTestCase {

	@Test
	public void launchReadsTheConfigurationAndShowsTheForm() throws Exception {
		Login login = launch();
		// Waits until authorizationEndpoint is stored before resourceEndpoint is compared, so the
		// check does not run ahead of the configuration.
		waitFor(() -> PreferenceManager.getDefaultSharedPreferences(login).getString("authorizationEndpoint", null) != null);
		assertEquals("http://api.scaleapp.example:8080/ba/api/", PreferenceManager.getDefaultSharedPreferences(login).getString("resourceEndpoint", null));
		// File.length() is 0 for a missing file, so this catches both an absent PDF and an empty
		// one.
		for (String pdf : new String[] { "privacy_policy.pdf", "terms_of_use.pdf", "reference_tables.pdf" })
			assertTrue(pdf, new File(AppData.APP_FOLDER + pdf).length() > 0);
		assertEquals(View.VISIBLE, login.findViewById(R.id.scrollView1).getVisibility());
		assertEquals(View.GONE, login.findViewById(R.id.defaultlogo).getVisibility());
	}

	@Test
	public void signInDownloadsTheAccountAndOpensMain() throws Exception {
		createAccount("ann@example.com", "secret1");
		Main main = signIn("ann@example.com", "secret1");
		// The per-user database is named from the e-mail plus "_ba.db" and lives in the external
		// files directory.
		assertTrue(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "ann@example.com_ba.db").exists());
		assertEquals(5, main.getTabHost().getTabWidget().getTabCount());
	}

	private static void submit(Login login, String email, String password) {
		((EditText) login.findViewById(R.id.email)).setText(email);
		((EditText) login.findViewById(R.id.pw)).setText(password);
		login.findViewById(R.id.signin).performClick();
	}

	@Test
	public void signInChecksTheFieldsThePasswordAndTheLocalDatabase() throws Exception {
		createAccount("bob@example.com", "secret2");
		signIn("bob@example.com", "secret2");
		// The value stored under the e-mail key in "CurrentUser" must not be the plain password.
		assertNotEquals("secret2", RuntimeEnvironment.getApplication().getSharedPreferences("CurrentUser", 0).getString("bob@example.com", null));
		// Without this reset, launch() would go on to Main instead of showing the form.
		RuntimeEnvironment.getApplication().getSharedPreferences("CurrentUser", 0).edit().putBoolean("Loggedin", false).commit();
		Login login = launch();
		// An empty password brings login_error_msg, and a wrong one brings login_fail_msg.
		submit(login, "bob@example.com", "");
		waitForDialog(string(R.string.login_error_msg)).dismiss();
		submit(login, "bob@example.com", "wrong");
		waitForDialog(string(R.string.login_fail_msg)).dismiss();
		// Offline, an address with no local database gets login_fail_no_db. For the known account
		// a wrong password still fails and the right one opens Main.
		offline();
		submit(login, "cy@example.com", "secret2");
		waitForDialog(string(R.string.login_fail_no_db)).dismiss();
		submit(login, "bob@example.com", "wrong");
		waitForDialog(string(R.string.login_fail_msg)).dismiss();
		submit(login, "bob@example.com", "secret2");
		next(login, Main.class);
	}

	@Test
	public void relaunchAfterSigningInSignsInByItself() throws Exception {
		createAccount("dan@example.com", "secret3");
		signIn("dan@example.com", "secret3");
		// Without clearing "Loggedin", each relaunch reaches Main, first online and then offline.
		next(launch(), Main.class);
		offline();
		next(launch(), Main.class);
	}

	/** Types the e-mail into the latest dialog (the forgot-password one) and presses OK. */
	private static void answer(String email) {
		// Idling first lets the dialog opened by the preceding click be shown before it is taken
		// as the latest.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(email);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Asks for a temporary password through the forgot-password dialog. */
	private static void forgotPassword(Login login, String email) throws Exception {
		login.findViewById(R.id.forgetpw).performClick();
		answer(email);
		waitForDialog(string(R.string.pw_reset_msg)).dismiss();
	}

	@Test
	public void forgotPasswordThenResetWithTheTemporaryOne() throws Exception {
		createAccount("gus@example.com", "secret8");
		Login login = launch();
		login.findViewById(R.id.forgetpw).performClick();
		// An address without "@" brings invalid_email_msg, whose OK button is pressed here rather
		// than the dialog being dismissed.
		answer("gus.example.com");
		((AlertDialog) waitForDialog(string(R.string.invalid_email_msg))).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		answer("nobody@example.com");
		// This message is compared as literal text, not as a string resource.
		waitForDialog("nobody@example.com is not registered.").dismiss();
		// host() sets the proxy port only when the Backend is first started, so the saved value is
		// put back in finally for the rest of this test and the later tests.
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", "1"); // nothing listens there: the request fails with a network error
		try {
			login.findViewById(R.id.forgetpw).performClick();
			answer("gus.with.a.rather.long.address.that.his.employer.hands.out@mail.example-company.com");
			// Matches the latest alert by whether its message contains the text, not by exact
			// match as waitForDialog does.
			waitFor(() -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("Connection Error"));
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		forgotPassword(login, "gus@example.com");
		// Signing in with the temporary password read from the Backend opens ResetPassword instead
		// of Main.
		submit(login, "gus@example.com", backend().temporaryPassword("gus@example.com"));
		ResetPassword reset = next(login, ResetPassword.class);
		((EditText) reset.findViewById(R.id.old_pw)).setText(backend().temporaryPassword("gus@example.com"));
		((EditText) reset.findViewById(R.id.new_pw)).setText("secret9");
		((EditText) reset.findViewById(R.id.confirm_pw)).setText("secret9");
		reset.findViewById(R.id.confirm).performClick();
		next(reset, Main.class);
		// After the reset, the new password is not stored in plain text under the e-mail key
		// either.
		assertNotEquals("secret9", RuntimeEnvironment.getApplication().getSharedPreferences("CurrentUser", 0).getString("gus@example.com", null));
		// The new password then works for an ordinary sign-in.
		signIn("gus@example.com", "secret9");
	}

	@Test
	public void signingInWithTheOldPasswordWhileAResetIsPendingAsksForANewOne() throws Exception {
		createAccount("hal@example.com", "secret10");
		Login login = launch();
		forgotPassword(login, "hal@example.com");
		// The old password while a reset is pending also opens ResetPassword, with the
		// old-password field disabled, and pressing confirm with empty fields brings
		// fill_all_field_msg.
		submit(login, "hal@example.com", "secret10");
		ResetPassword reset = next(login, ResetPassword.class);
		assertFalse(reset.findViewById(R.id.old_pw).isEnabled());
		reset.findViewById(R.id.confirm).performClick();
		waitForDialog(string(R.string.fill_all_field_msg)).dismiss();
		((EditText) reset.findViewById(R.id.new_pw)).setText("secret11");
		((EditText) reset.findViewById(R.id.confirm_pw)).setText("secret11");
		reset.findViewById(R.id.confirm).performClick();
		next(reset, Main.class);
	}

	/** Starts Login and lets the splash delay pass. */
	static Login launch() {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return login;
	}
}
