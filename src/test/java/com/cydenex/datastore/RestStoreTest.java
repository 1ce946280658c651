package com.cydenex.datastore;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.cydenex.datastore.rest.oauth.MemoryToken;
import com.cydenex.datastore.rest.oauth.OAuthException;
import com.veldenia.db.DataStoreHelper;
import com.veldenia.oauth.BAOAuthRestStoreClient;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class RestStoreTest {

	private static final String EMAIL = "ann@scale.example";

	private Context context;
	private DataStoreHelper stores;
	private Backend backend;

	@Before
	public void start() throws Exception {
		context = RuntimeEnvironment.getApplication();
		stores = DataStoreHelper.getInstance(context);
		backend = StandIn.start(context, EMAIL, "pw");
	}

	@After
	public void stop() {
		backend.stop();
	}

	private String accessToken() {
		String kept = PreferenceManager.getDefaultSharedPreferences(context).getString(BAOAuthRestStoreClient.KEY_MEMORY_TOKEN, null);
		return MemoryToken.deserialize(kept).getAccessToken();
	}

	private int versioning(DataElement account) {
		return account.asObjectElement().get("versioning").valueAsInt();
	}

	@Test
	public void loginKeepsTheTokenOrReportsAWrongPassword() throws Exception {
		Recorder wrong = new Recorder();
		stores.getRestStore().login(EMAIL, "wrong", wrong);
		assertEquals("Wrong username or password.", ((OAuthException) wrong.await().failure.getCause()).getErrorDescription());
		assertNotNull(stores.getRestStore().login(EMAIL, "pw", null).get(10, SECONDS).getIdToken());
		assertEquals(0, versioning(stores.getRestStore().readElement(EMAIL, "ba_accounts", null).get(10, SECONDS)));
	}

	@Test
	public void unauthorizedCallRefreshesTheTokenAndIsReplayed() throws Exception {
		StandIn.signIn(context, EMAIL, "pw");
		String revoked = accessToken();
		HttpURLConnection revoke = (HttpURLConnection) new URL("http://127.0.0.1:" + backend.port() + "/ba/api/token/revoke").openConnection();
		revoke.setDoOutput(true);
		revoke.getOutputStream().write(("token=" + revoked).getBytes(StandardCharsets.UTF_8));
		assertEquals(200, revoke.getResponseCode());
		Recorder read = new Recorder();
		stores.getRestStore().readElement(EMAIL, "ba_accounts", read);
		assertNull(read.await().failure);
		assertEquals(0, versioning(read.element));
		assertNotEquals(revoked, accessToken());
	}

	@Test
	public void atomicIncrementOfVersioning() throws Exception {
		StandIn.signIn(context, EMAIL, "pw");
		Datastore.AtomicOperation increment = new Datastore.AtomicOperation("versioning", Datastore.AtomicOperation.Operator.INCREMENT, 1);
		for (int expected = 1; expected <= 2; expected++)
			assertEquals(expected, versioning(stores.getRestStore().updateAtomicField(EMAIL, "ba_accounts", increment, null).get(10, SECONDS)));
	}

	@Test
	public void unknownResourceFailsTheCallback() throws Exception {
		Recorder read = new Recorder();
		stores.getRestStore().readElement(1, "scales", read);
		assertTrue(read.await().failure.getMessage().startsWith("Not Found (404)"));
	}
}
