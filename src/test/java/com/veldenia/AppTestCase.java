package com.veldenia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.android.sdksandbox.flags.CustomFeatureFlags;
import com.android.sdksandbox.flags.Flags;
import com.veldenia.activity.Login;
import com.veldenia.activity.Main;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stub.backend.Backend;

/**
 * Robolectric as the app's host, with the backend stand-in reached through the proxy setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected static final String API = "http://api.scaleapp.example:8080/ba/api/";

	private static Backend backend;

	@Before
	public void host() throws Exception {
		// One backend serves every test in the JVM. The lock keeps a second one from being
		// started.
		synchronized (AppTestCase.class) {
			if (backend == null) {
				backend = Backend.start(0);
				System.setProperty("http.proxyHost", "127.0.0.1");
				System.setProperty("http.proxyPort", String.valueOf(backend.port()));
			}
		}
		// Robolectric's SDK-sandbox check stops LocalActivityManager from starting tab contents.
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", new CustomFeatureFlags((name, value) -> false));
	}

	protected static Backend backend() {
		return backend;
	}

	/** Sends a JSON request to the stand-in as a client other than the app would, and gives back the status. */
	protected static int send(String method, String path, String json, String token) throws Exception {
		// Goes through URL.openConnection(), so the proxy properties apply to this request as
		// well.
		HttpURLConnection connection = (HttpURLConnection) new URL(API + path).openConnection();
		connection.setRequestMethod(method);
		connection.setRequestProperty("Content-Type", "application/json");
		if (token != null)
			connection.setRequestProperty("Authorization", "Bearer " + token);
		if (json != null) {
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(json.getBytes("UTF-8"));
			}
		}
		// Sends the request and gives back the status. An error status is returned, not thrown.
		return connection.getResponseCode();
	}

	protected static void createAccount(String email, String password) throws Exception {
		// The status is not checked, so signing up an address that already exists does not stop
		// the test.
		send("POST", "ba_accounts", "{\"username\":\"" + email + "\",\"password\":\"" + password
				+ "\",\"type\":\"u\",\"versioning\":0,\"sign_up_for_email\":false,\"role\":2}", null);
	}

	protected static void offline() {
		ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// With no active network info the app sees itself as offline. SyncTest brings the network
		// back by restoring the saved info.
		shadowOf(manager).setActiveNetworkInfo(null);
	}

	/** Runs the main looper until the condition holds, while the stores' threads work. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// A 15-second deadline, checked every 20 ms. Idling the main looper each round runs
		// callbacks the stores' threads have posted.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

	/** Waits for a dialog that shows the text and gives it back. */
	protected static Dialog waitForDialog(final String text) throws Exception {
		waitFor(() -> dialogWith(text) != null);
		// Looked up again, because the condition can only say whether the dialog is there.
		return dialogWith(text);
	}

	private static Dialog dialogWith(String text) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			TextView message = dialog.findViewById(android.R.id.message);
			// The text must match the message exactly. Dialogs without a message view are passed
			// over.
			if (dialog.isShowing() && message != null && text.equals(String.valueOf(message.getText())))
				return dialog;
		}
		return null;
	}

	protected static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/**
	 * Signs in through the Login screen, once its splash has passed, and gives back the Main that it
	 * opens. A session left signed in is closed first, so that no sign-in by itself runs beside it.
	 */
	protected static Main signIn(String email, String password) throws Exception {
		// With "Loggedin" false, Login shows its form instead of signing in on its own.
		RuntimeEnvironment.getApplication().getSharedPreferences("CurrentUser", 0).edit().putBoolean("Loggedin", false).commit();
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		// One second of looper time lets the splash pass before the form is filled.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		((EditText) login.findViewById(R.id.email)).setText(email);
		((EditText) login.findViewById(R.id.pw)).setText(password);
		login.findViewById(R.id.signin).performClick();
		return next(login, Main.class);
	}

	/** Starts the activity that the given one started last, as the host would. */
	@SuppressWarnings("unchecked")
	protected static <A extends Activity> A next(Activity from, Class<A> type) throws Exception {
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails at once, naming the class, when a different activity was started.
		if (!intent.getComponent().getClassName().equals(type.getName()))
			throw new AssertionError("started " + intent.getComponent().getClassName());
		// Built from the same intent, so any extras reach the new activity.
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
