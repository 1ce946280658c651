/*
 * Runs the REST store against a stub backend under Robolectric, getting the store through
 * DataStoreHelper as the app does. Each test starts a new backend through StandIn with the account
 * EMAIL and password pw, so counts and the account's versioning start over. The tests cover login
 * and token keeping, token refresh after revocation, counting, atomic updates, and how each kind
 * of answer reaches a callback or a future.
 */
package com.cydenex.datastore;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.preference.PreferenceManager;

import com.cydenex.datastore.exception.NotAuthorizedException;
import com.cydenex.datastore.exception.ResourceNotFoundException;
import com.cydenex.datastore.rest.JsonObjectElement;
import com.cydenex.datastore.rest.OAuthRestStoreClient;
import com.cydenex.datastore.rest.RestStore;
import com.cydenex.datastore.rest.oauth.MemoryToken;
import com.cydenex.datastore.rest.oauth.OAuthException;
import com.cydenex.datastore.rest.oauth.Token;
import com.cydenex.datastore.rest.oauth.TokenSerializer;
import com.cydenex.datastore.schema.Query;
import com.veldenia.Controller.ConfigurationManager;
import com.veldenia.db.DataStoreHelper;
import com.veldenia.oauth.BAOAuthRestStoreClient;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.restlet.data.Method;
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
		// The OAuth client saves its token in the default preferences under KEY_MEMORY_TOKEN, and
		// this reads it back the same way getRestStore does.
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
		// A wrong password fails the callback, with the OAuth error as the failure's cause.
		assertEquals("Wrong username or password.", ((OAuthException) wrong.await().failure.getCause()).getErrorDescription());
		// With no callback, the future carries the login result.
		assertNotNull(stores.getRestStore().login(EMAIL, "pw", null).get(10, SECONDS).getIdToken());
		// The read succeeds because getRestStore() picks up the token the login just saved, and
		// versioning is still 0 on a new backend.
		assertEquals(0, versioning(stores.getRestStore().readElement(EMAIL, "ba_accounts", null).get(10, SECONDS)));
	}

	@Test
	public void theFirstTokenGoesToTheSerializer() throws Exception {
		final List<Token> serialized = new ArrayList<Token>();
		ConfigurationManager config = ConfigurationManager.getInstance();
		OAuthRestStoreClient client = new OAuthRestStoreClient(context, config.getDefaultResourceEndPoint(context),
				config.getDefaultAuthoirzationEndPoint(context));
		client.setTokenSerializer(new TokenSerializer() {
			@Override
			public void serialize(Token token) {
				serialized.add(token);
			}
		});
		new RestStore(client).login(EMAIL, "pw", null).get(10, SECONDS);
		// Exactly one token reaches the serializer after login, and it is the one the client now
		// holds.
		assertEquals(Arrays.asList(client.getToken()), serialized);
	}

	@Test
	public void unauthorizedCallRefreshesTheTokenAndIsReplayed() throws Exception {
		// Signs in first so a token is stored before it is revoked.
		StandIn.signIn(context, EMAIL, "pw");
		String revoked = accessToken();
		HttpURLConnection revoke = (HttpURLConnection) new URL("http://127.0.0.1:" + backend.port() + "/ba/api/token/revoke").openConnection();
		// setDoOutput makes the connection send a POST carrying the form body.
		revoke.setDoOutput(true);
		revoke.getOutputStream().write(("token=" + revoked).getBytes(StandardCharsets.UTF_8));
		assertEquals(200, revoke.getResponseCode());
		Recorder read = new Recorder();
		stores.getRestStore().readElement(EMAIL, "ba_accounts", read);
		// No failure, the expected account, and a changed access token show that the refused read
		// was answered by refreshing the token and sending the read again.
		assertNull(read.await().failure);
		assertEquals(0, versioning(read.element));
		assertNotEquals(revoked, accessToken());
	}

	@Test
	public void countIsTheFuturesResult() throws Exception {
		// A count comes back as an element whose int value is the number of matches, here the one
		// account.
		assertEquals(1, stores.getRestStore().count(new Query().fieldIsEqualTo("username", EMAIL), "ba_accounts", null)
				.get(10, SECONDS).valueAsInt());
	}

	@Test
	public void atomicIncrementOfVersioning() throws Exception {
		StandIn.signIn(context, EMAIL, "pw");
		Datastore.AtomicOperation increment = new Datastore.AtomicOperation("versioning", Datastore.AtomicOperation.Operator.INCREMENT, 1);
		// Each increment returns the updated account, so versioning goes from 0 to 1, then to 2.
		for (int expected = 1; expected <= 2; expected++)
			assertEquals(expected, versioning(stores.getRestStore().updateAtomicField(EMAIL, "ba_accounts", increment, null).get(10, SECONDS)));
	}

	@Test
	public void eachAnswerReachesTheCallbackAsWhatItIs() throws Exception {
		Recorder unauthorized = new Recorder();
		// Without a token the read is refused with NotAuthorizedException.
		stores.getRestStore(false).readElement(EMAIL, "ba_accounts", unauthorized);
		assertTrue(unauthorized.await().failure instanceof NotAuthorizedException);
		try {
			stores.getRestStore(false).createElement(new JsonObjectElement("{\"username\":\"" + EMAIL + "\",\"password\":\"pw\"}"),
					"ba_accounts", null).get(10, SECONDS);
			fail("A second account under the same name was created.");
		} catch (ExecutionException e) {
			// Creating a second account with the same username must fail, and the cause must not
			// be a missing resource.
			assertFalse(e.getCause() instanceof ResourceNotFoundException);
		}
		Recorder unsent = new Recorder();
		stores.getRestStore(false).performAction(Method.HEAD, EMAIL, "ba_accounts", null, null, unsent);
		// A HEAD answer has no body, so the element is the null element rather than a Java null.
		assertTrue(unsent.await().element.isNull());
	}

	@Test
	public void unknownResourceFailsTheCallback() throws Exception {
		Recorder read = new Recorder();
		// An unknown resource ends in the failure callback, whose message starts with the HTTP
		// status.
		stores.getRestStore().readElement(1, "scales", read);
		assertTrue(read.await().failure.getMessage().startsWith("Not Found (404)"));
	}
}
