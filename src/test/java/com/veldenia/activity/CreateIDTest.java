/*
 * Takes the CreateID screen through one flow: the two legal-document links, each form check in
 * turn, a successful registration, and then an attempt while offline. Every done() refills all
 * three fields and presses done. waitForDialog finds the showing dialog with the expected string
 * resource, which is then dismissed so the next attempt's dialog is the one found. After
 * registering, it signs in and reads the login account from that user's SQLite store to check that
 * the merchant code was kept.
 */
package com.veldenia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.j256.ormlite.support.ConnectionSource;
import com.veldenia.AppTestCase;
import com.veldenia.Object.LoginAccount;
import com.veldenia.R;
import com.veldenia.db.DataStoreHelper;

import cx.hell.android.pdfview.OpenFileActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CreateIDTest extends AppTestCase {

	private static void done(CreateID create, String email, String password, String confirm) {
		((EditText) create.findViewById(R.id.email)).setText(email);
		((EditText) create.findViewById(R.id.pw)).setText(password);
		((EditText) create.findViewById(R.id.c_pw)).setText(confirm);
		create.findViewById(R.id.done).performClick();
	}

	/**
	 * Expects the viewer's first content child to be a TextView whose text starts with the file
	 * name; the cast throws if it is anything else.
	 */
	private static boolean shows(OpenFileActivity viewer, String name) {
		ViewGroup content = viewer.findViewById(android.R.id.content);
		return ((TextView) content.getChildAt(0)).getText().toString().startsWith(name);
	}

	@Test
	public void createAccountChecksTheFormThenRegisters() throws Exception {
		// Registers this address on the backend first, so the later attempt with it reaches the
		// "already registered" check.
		createAccount("taken@example.com", "secret5");
		CreateID create = Robolectric.buildActivity(CreateID.class).setup().get();
		create.findViewById(R.id.terms_of_use).performClick();
		assertTrue(shows(next(create, OpenFileActivity.class), "terms_of_use.pdf"));
		create.findViewById(R.id.privacy_policy).performClick();
		assertTrue(shows(next(create, OpenFileActivity.class), "privacy_policy.pdf"));
		// An empty confirm field brings the fill-all message, a different confirm brings the
		// mismatch message, and an address with no domain suffix brings the invalid-email message.
		done(create, "eve@example.com", "secret6", "");
		waitForDialog(string(R.string.fill_all_field_msg)).dismiss();
		done(create, "eve@example.com", "secret6", "secret7");
		waitForDialog(string(R.string.pw_not_match)).dismiss();
		done(create, "eve@example", "secret6", "secret6");
		waitForDialog(string(R.string.invalid_email_message)).dismiss();
		done(create, "taken@example.com", "secret6", "secret6");
		waitForDialog(string(R.string.reg_email_exist)).dismiss();
		((EditText) create.findViewById(R.id.merc_code)).setText("M42");
		done(create, "eve@example.com", "secret6", "secret6");
		waitForDialog(string(R.string.reg_succeed)).dismiss();
		signIn("eve@example.com", "secret6");
		ConnectionSource db = DataStoreHelper.getInstance(create).getSqliteStore("eve@example.com").getHelper().getConnectionSource();
		assertEquals("M42", LoginAccount.getAccountWithEmail(db, "eve@example.com").getMerchantLink());
		// Going offline after the success means a new address stops at the offline-connection
		// dialog.
		offline();
		done(Robolectric.buildActivity(CreateID.class).setup().get(), "fay@example.com", "secret6", "secret6");
		waitForDialog(string(R.string.offline_connection));
	}
}
