package com.cydenex.datastore;

import android.content.Context;

import com.cydenex.datastore.rest.JsonObjectElement;
import com.veldenia.db.DataStoreHelper;

import java.util.concurrent.TimeUnit;

import stub.backend.Backend;

/** The backend stand-in, reached through the proxy setting, with one account signed up. */
public final class StandIn {

	private StandIn() {
	}

	public static Backend start(Context context, String email, String password) throws Exception {
		// Port 0 lets the backend take a free port. The proxy properties send the app's plain HTTP
		// to it.
		Backend backend = Backend.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(backend.port()));
		// Signs the account up through the REST store and waits at most 10 seconds for it.
		DataStoreHelper.getInstance(context).getRestStore(false).createElement(new JsonObjectElement(
				"{\"username\":\"" + email + "\",\"password\":\"" + password + "\"}"), "ba_accounts", null).get(10, TimeUnit.SECONDS);
		return backend;
	}

	public static void signIn(Context context, String email, String password) throws Exception {
		// Waits at most 10 seconds. A login that takes longer fails with a timeout.
		DataStoreHelper.getInstance(context).getRestStore().login(email, password, null).get(10, TimeUnit.SECONDS);
	}
}
