package com.veldenia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.veldenia.AppTestCase;
import com.veldenia.R;
import com.veldenia.common.AppData;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LoginTest extends AppTestCase {

	@Test
	public void launchReadsTheConfigurationAndShowsTheForm() throws Exception {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		waitFor(() -> PreferenceManager.getDefaultSharedPreferences(login).getString("authorizationEndpoint", null) != null);
		assertEquals("http://api.scaleapp.example:8080/ba/api/", PreferenceManager.getDefaultSharedPreferences(login).getString("resourceEndpoint", null));
		for (String pdf : new String[] { "privacy_policy.pdf", "terms_of_use.pdf", "reference_tables.pdf" })
			assertTrue(pdf, new File(AppData.APP_FOLDER + pdf).length() > 0);
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, login.findViewById(R.id.scrollView1).getVisibility());
		assertEquals(View.GONE, login.findViewById(R.id.defaultlogo).getVisibility());
	}

	@Test
	public void signInDownloadsTheAccountAndOpensMain() throws Exception {
		createAccount("ann@example.com", "secret1");
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.email)).setText("ann@example.com");
		((EditText) login.findViewById(R.id.pw)).setText("secret1");
		login.findViewById(R.id.signin).performClick();
		Main main = next(login, Main.class);
		assertTrue(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "ann@example.com_ba.db").exists());
		assertEquals(5, main.getTabHost().getTabWidget().getTabCount());
	}
}
