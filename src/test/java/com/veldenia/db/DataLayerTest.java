/*
 * Tests the User and Reading helpers, the offline log and two image and reflection utilities
 * without any screen. Each test opens the database, adds a fresh account row for EMAIL, and
 * releases every store afterwards. Remote behaviour is checked against the backend from
 * StandIn.start. When signed in, changes must be posted and leave the offline log empty. With no
 * network, no sign-in or a stopped backend, changes must be queued as OfflineLog rows.
 * awaitVersioning keeps remote changes one at a time by waiting for the account's versioning to
 * rise once per change.
 */
package com.veldenia.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;

import com.cydenex.datastore.StandIn;
import com.cydenex.datastore.rest.JsonObjectElement;
import com.cydenex.datastore.rest.RestStore;
import com.cydenex.datastore.schema.Model;
import com.cydenex.datastore.schema.Query;
import com.j256.ormlite.support.ConnectionSource;
import com.veldenia.Object.LoginAccount;
import com.veldenia.Object.OfflineLog;
import com.veldenia.Object.Reading;
import com.veldenia.Object.User;
import com.veldenia.common.FieldAccessor;
import com.veldenia.common.MyImageHelper;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.backend.Backend;

/** The User and Reading helpers that screens call, on the account's database and the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

	private static final String EMAIL = "ann@scale.example";

	private Context context;
	private ConnectionSource cs;
	private LoginAccount account;

	@Before
	public void open() throws Exception {
		context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences("CurrentUser", Context.MODE_PRIVATE).edit().putString("UserEmail", EMAIL).commit();
		cs = DataStoreHelper.getInstance(context).getSqliteStore().getHelper().getConnectionSource();
		account = new LoginAccount();
		account.setEmail(EMAIL);
		// The account row exists only locally here; tests that need the backend start it and sign
		// in themselves.
		account.create(cs);
	}

	@After
	public void close() {
		// Releasing every store after each test makes the next @Before open the database anew.
		DataStoreHelper.getInstance(context).releaseAllSqliteStore();
	}

	private User addUser() throws Exception {
		// The target date is 0L here rather than null.
		User user = new User(account, null, "Ann", "Lee", "Female", 0L, 170f, 60f, 0L, false);
		User.addUser(context, cs, user);
		return user;
	}

	private Reading addReading(User user) throws Exception {
		Reading reading = new Reading(); // the constructor's BMI label needs the screens' resources
		reading.setUser(user);
		reading.setWeight(70f);
		reading.setMeasuringTime(1000L);
		reading.setModifiedDate(1000L);
		// The remote id starts empty, and a successful post replaces it with a 36-character id, as
		// the first test checks.
		reading.setStackMobId("");
		Reading.addReading(context, cs, reading);
		return reading;
	}

	/** The offline log as "action table object_id" in the order of writing. */
	private String logs() throws Exception {
		StringBuilder logs = new StringBuilder();
		// Ordering by Id ascending gives the order of writing. Every entry ends with ", ", so an
		// empty log yields "".
		for (OfflineLog log : Model.find(cs, OfflineLog.class, new Query().fieldIsOrderedBy("Id", Query.Ordering.ASCENDING)))
			logs.append(log.getAction()).append(' ').append(log.getTableName()).append(' ').append(log.getObjectId()).append(", ");
		return logs.toString();
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		// Up to 100 tries 100 ms apart, about ten seconds. The final check after the loop turns a
		// timeout into a "Timed out." failure.
		for (int i = 0; i < 100 && !condition.call(); i++)
			Thread.sleep(100);
		assertTrue("Timed out.", condition.call());
	}

	/** Each remote change ends by raising the account's versioning on the stand-in and copying it here. */
	private void awaitVersioning(int versioning) throws Exception {
		await(() -> LoginAccount.getAccountWithId(cs, account.getId()).getVersioning() == versioning);
	}

	@Test
	public void onlineChangesArePostedAndTheRemoteIdsKept() throws Exception {
		Backend backend = StandIn.start(context, EMAIL, "pw");
		try {
			StandIn.signIn(context, EMAIL, "pw");
			User user = addUser();
			// One wait per change, so the counts 1 to 6 match the six remote calls in order.
			awaitVersioning(1);
			Reading reading = addReading(user);
			awaitVersioning(2);
			user = User.getUserWithId(cs, user.getId());
			reading = Reading.getReadingById(cs, reading.getId());
			// 36 characters is the length of a hyphenated UUID string.
			assertEquals(36, user.getStackMobId().length());
			assertEquals(36, reading.getStackMobId().length());
			User.updateUser(context, cs, user);
			awaitVersioning(3);
			Reading.updateReading(context, cs, reading);
			awaitVersioning(4);
			Reading.deleteReadingById(context, reading.getId(), cs);
			awaitVersioning(5);
			User.deleteUserById(context, user.getId(), cs);
			awaitVersioning(6);
			// An empty log means none of the six changes had to be queued.
			assertEquals("", logs());
		} finally {
			backend.stop();
		}
	}

	@Test
	public void offlineChangesAreQueued() throws Exception {
		// With no active network, each call below writes an OfflineLog row instead of posting. The
		// log is read right after the calls with no waiting.
		shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		User user = addUser();
		Reading reading = addReading(user);
		User.updateUser(context, cs, user);
		Reading.updateReading(context, cs, reading);
		Reading.deleteReadingById(context, reading.getId(), cs);
		User.deleteUserById(context, user.getId(), cs);
		// Read against the calls in order, action 0 is add, 1 is update and 2 is delete, and both
		// rows have local id 1.
		assertEquals("0 User 1, 0 Reading 1, 1 User 1, 1 Reading 1, 2 Reading 1, 2 User 1, ", logs());
	}

	@Test
	public void refusedRemoteAdditionsAreQueued() throws Exception {
		Backend backend = StandIn.start(context, EMAIL, "pw"); // not signed in: the stand-in answers 401
		try {
			User user = addUser();
			// The refused posts are logged asynchronously, so each addition waits for its entry
			// before the next.
			await(() -> Model.countOf(cs, OfflineLog.class, null) == 1);
			addReading(user);
			await(() -> Model.countOf(cs, OfflineLog.class, null) == 2);
			// The overload with an extra null argument is queued the same way. Bea is local row 2,
			// hence "0 User 2".
			User.addUser(context, cs, new User(account, null, "Bea", "Lee", "Female", 0L, 165f, 55f, 0L, false), null);
			await(() -> Model.countOf(cs, OfflineLog.class, null) == 3);
			assertEquals("0 User 1, 0 Reading 1, 0 User 2, ", logs());
		} finally {
			backend.stop();
		}
	}

	@Test
	public void refusedRemoteDeletionsKeepTheRemoteIds() throws Exception {
		// There is no try/finally here, because the test stops the backend itself partway through.
		Backend backend = StandIn.start(context, EMAIL, "pw");
		StandIn.signIn(context, EMAIL, "pw");
		User user = addUser();
		awaitVersioning(1);
		Reading reading = addReading(user);
		awaitVersioning(2);
		// The remote ids are read while the rows still exist.
		String userId = User.getUserWithId(cs, user.getId()).getStackMobId();
		String readingId = Reading.getReadingById(cs, reading.getId()).getStackMobId();
		backend.stop(); // the stand-in no longer answers
		Reading.deleteReadingById(context, reading.getId(), cs);
		User.deleteUserById(context, user.getId(), cs);
		await(() -> Model.countOf(cs, OfflineLog.class, null) == 2);
		// Each entry must carry the remote id of the row it deleted, chosen by table name, even
		// though the local rows are gone.
		for (OfflineLog log : Model.find(cs, OfflineLog.class, new Query()))
			assertEquals(log.getTableName().equals("User") ? userId : readingId, log.getStackmobId());
	}

	@Test
	public void aReadingElementIsPostedToTheMeasurements() throws Exception {
		Backend backend = StandIn.start(context, EMAIL, "pw");
		try {
			StandIn.signIn(context, EMAIL, "pw");
			String id = UUID.randomUUID().toString();
			// The element carries its own measurement_id, so the test knows which id to ask the
			// backend for.
			Reading.addReading(context, new JsonObjectElement("{\"measurement_id\":\"" + id + "\",\"weight\":70.0,\"measuring_time\":1000}"), null);
			RestStore store = DataStoreHelper.getInstance(context).getRestStore();
			// the stand-in answers an empty update with the measurement it holds
			await(() -> store.updateElement(id, new JsonObjectElement(), "measurements", null).get(10, TimeUnit.SECONDS).asObjectElement().get("weight") != null);
		} finally {
			backend.stop();
		}
	}

	@Test
	public void usersAreListedForTheirAccountOnly() throws Exception {
		// With no network, both adds stay local.
		shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		LoginAccount other = new LoginAccount();
		other.setEmail("bob@scale.example");
		other.create(cs);
		// Bob belongs to the other account and must not appear in Ann's account's list.
		User.addUser(context, cs, new User(other, null, "Bob", "Lee", "Male", 0L, 180f, 80f, 0L, false));
		addUser();
		assertEquals(1, User.getUsersWithAccountId(cs, account.getId()).size());
		assertEquals("Ann", User.getUsersWithAccountId(cs, account.getId()).get(0).getFirstName());
	}

	@Test
	public void aPropertyReadThenSetIsSetThroughItsSetter() throws Exception {
		User user = new User(account, null, "Ann", "Lee", "Female", 0L, 170f, 60f, 0L, false);
		FieldAccessor accessor = new FieldAccessor(User.class);
		// The property is named as the field, "lastName", both to read it and to set it.
		assertEquals("Lee", accessor.get(user, "lastName"));
		accessor.set(user, "lastName", "Ray");
		assertEquals("Ray", user.getLastName());
	}

	@Test
	public void aSmallWidePhotoIsFramedWhole() {
		// scaleCenterCrop gives back images under 60x60 as they are
		Bitmap photo = MyImageHelper.scaleCenterCrop(Bitmap.createBitmap(59, 30, Bitmap.Config.ARGB_8888), 58, 58);
		// The 59x30 bitmap comes back at its own size and must still merge into a non-null image.
		assertNotNull(MyImageHelper.getMergedBitmap(context, photo, 0));
	}
}
