/*
 * Runs SqliteStore against the four schemas named in BASqliteStoreHelper under Robolectric, along
 * with the store's query paths, atomic updates and login. open() writes the current user's e-mail
 * into the "CurrentUser" preferences and then takes the store from DataStoreHelper; close()
 * releases the SQLite stores after each test. The helpers block on the futures the store returns,
 * passing a null callback, so each created row's "Id" can go straight into the next row as a
 * foreign key (account, then user, then reading). The login test builds its own store over a
 * one-table credential helper instead.
 */
package com.cydenex.datastore;

import static com.veldenia.db.BASqliteStoreHelper.SCHEMA_LOGIN_ACCOUNT;
import static com.veldenia.db.BASqliteStoreHelper.SCHEMA_OFFLINE_LOG;
import static com.veldenia.db.BASqliteStoreHelper.SCHEMA_READING;
import static com.veldenia.db.BASqliteStoreHelper.SCHEMA_USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cydenex.datastore.rest.JsonObjectElement;
import com.cydenex.datastore.schema.Log;
import com.cydenex.datastore.schema.Model;
import com.cydenex.datastore.schema.Query;
import com.cydenex.datastore.sqlite.DatabaseOpenHelper;
import com.cydenex.datastore.sqlite.SqliteStore;
import com.cydenex.datastore.sqlite.SqliteStoreHelper;
import com.google.common.util.concurrent.MoreExecutors;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.TableUtils;
import com.veldenia.db.DataStoreHelper;

import java.io.File;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SqliteStoreTest {

	/**
	 * Goes into the preferences as "UserEmail" and into every login-account row the tests create.
	 */
	private static final String EMAIL = "ann@scale.example";

	private Context context;
	private SqliteStore store;

	@Before
	public void open() {
		context = RuntimeEnvironment.getApplication();
		// commit() writes synchronously, so the e-mail is stored before getSqliteStore() runs on
		// the next line.
		context.getSharedPreferences("CurrentUser", Context.MODE_PRIVATE).edit().putString("UserEmail", EMAIL).commit();
		store = DataStoreHelper.getInstance(context).getSqliteStore();
	}

	@After
	public void close() {
		// Pairs with open(): every test fetches the store through DataStoreHelper, and this
		// releases it afterwards.
		DataStoreHelper.getInstance(context).releaseAllSqliteStore();
	}

	/**
	 * Blocks on the returned future and reads the generated "Id" member. With a null callback, the
	 * future is the only way the result comes back.
	 */
	private int create(String schema, String json) throws Exception {
		return store.createElement(new JsonObjectElement(json), schema, null).get().asObjectElement().get("Id").valueAsInt();
	}

	/** Updates one member of the row, reads it back with the other member kept, and finds it by the new value. */
	private void updateReadAndFind(String schema, int id, String kept, String value, String changed) throws Exception {
		// The patch holds only the changed member, so the kept member still matching on the
		// returned element shows the update merges into the row rather than replacing it.
		ObjectElement updated = store.updateElement(id, new JsonObjectElement("{\"" + changed + "\":\"new\"}"), schema, null).get().asObjectElement();
		assertEquals(value, updated.get(kept).valueAsString());
		ObjectElement row = store.readElement(id, schema, null).get().asObjectElement();
		assertEquals(value, row.get(kept).valueAsString());
		assertEquals("new", row.get(changed).valueAsString());
		// Exactly one row must match the new value, and it must be the updated id. This shows the
		// change reached the table and not just the returned object.
		ArrayElement found = store.performQuery(new Query().fieldIsEqualTo(changed, "new"), schema, null).get().asArrayElement();
		assertEquals(1, found.size());
		assertEquals(id, found.get(0).asObjectElement().get("Id").valueAsInt());
	}

	@Test
	public void eachSchemaCreatesReadsUpdatesAndQueries() throws Exception {
		// Each id feeds the next row: the account id becomes the user's "ba_account", and the user
		// id becomes the reading's "ba_user".
		int account = create(SCHEMA_LOGIN_ACCOUNT, "{\"email\":\"" + EMAIL + "\",\"versioning\":0}");
		updateReadAndFind(SCHEMA_LOGIN_ACCOUNT, account, "email", EMAIL, "merchant_link");
		int user = create(SCHEMA_USER, "{\"ba_account\":" + account + ",\"first_name\":\"Ann\"}");
		updateReadAndFind(SCHEMA_USER, user, "first_name", "Ann", "last_name");
		int reading = create(SCHEMA_READING, "{\"ba_user\":" + user + ",\"weight\":70.5,\"measuring_time\":1,"
				+ "\"measurement_id\":\"\",\"last_modifield_date\":1}");
		// The kept weight 70.5 is compared as the string "70.5", because the helper reads kept
		// values with valueAsString.
		updateReadAndFind(SCHEMA_READING, reading, "weight", "70.5", "note");
		int log = create(SCHEMA_OFFLINE_LOG, "{\"table_name\":\"User\",\"object_id\":7,\"modified_date\":0}");
		updateReadAndFind(SCHEMA_OFFLINE_LOG, log, "table_name", "User", "stackmob_id");
	}

	@Test
	public void queryFollowsTheForeignPathOrderingAndLists() throws Exception {
		int account = create(SCHEMA_LOGIN_ACCOUNT, "{\"email\":\"" + EMAIL + "\",\"versioning\":0}");
		int ann = create(SCHEMA_USER, "{\"ba_account\":" + account + "}");
		int bob = create(SCHEMA_USER, "{\"ba_account\":" + account + "}");
		// Each pair is {user id, measuring_time}: the first user gets times 1, 3 and 2, and the
		// second user gets 5.
		for (int[] r : new int[][] { { ann, 1 }, { bob, 5 }, { ann, 3 }, { ann, 2 } })
			create(SCHEMA_READING, "{\"ba_user\":" + r[0] + ",\"measuring_time\":" + r[1] + ",\"measurement_id\":\"\",\"last_modifield_date\":1}");
		// "ba_user/ba_db_user_id" follows the reading's foreign key to the user's id column.
		// Sorted descending, the first user's readings give 3, 2, 1, which concatenate to "321".
		ArrayElement found = store.performQuery(new Query().fieldIsEqualTo("ba_user/ba_db_user_id", ann)
				.fieldIsOrderedBy("measuring_time", Query.Ordering.DESCENDING), SCHEMA_READING, null).get().asArrayElement();
		StringBuilder times = new StringBuilder();
		for (DataElement reading : found)
			times.append(reading.asObjectElement().get("measuring_time").valueAsLong());
		assertEquals("321", times.toString());
		// "in" [1, 5] matches time 1 (first user) and time 5 (second user), giving 2 rows. "notIn"
		// leaves 3 and 2, also 2 rows.
		assertEquals(2, queryList(SCHEMA_READING, "measuring_time", "in", 1, 5).size());
		assertEquals(2, queryList(SCHEMA_READING, "measuring_time", "notIn", 1, 5).size());
		// The path goes from a user to its readings. Only the second user has a reading at time 5,
		// so one user comes back, with that user's id.
		ArrayElement users = queryList(SCHEMA_USER, "readings/measuring_time", "in", 5);
		assertEquals(1, users.size());
		assertEquals(bob, users.get(0).asObjectElement().get("ba_db_user_id").valueAsInt());
	}

	/**
	 * Builds the argument map by hand as field → {operator: values}. For example,
	 * ("measuring_time", "in", 1, 5) gives {"measuring_time": {"in": [1, 5]}}.
	 */
	private ArrayElement queryList(String schema, String field, String operator, Object... values) throws Exception {
		Query query = new Query();
		query.getArguments().put(field, Collections.singletonMap(operator, Arrays.asList(values)));
		return store.performQuery(query, schema, null).get().asArrayElement();
	}

	@Test
	public void atomicIncrementOfVersioning() throws Exception {
		// Starts at 4. Each INCREMENT by 1 returns the updated row, so the two calls give 5 and
		// then 6, which shows the second call builds on the stored result of the first.
		int account = create(SCHEMA_LOGIN_ACCOUNT, "{\"email\":\"" + EMAIL + "\",\"versioning\":4}");
		Datastore.AtomicOperation increment = new Datastore.AtomicOperation("versioning", Datastore.AtomicOperation.Operator.INCREMENT, 1);
		for (int expected = 5; expected <= 6; expected++)
			assertEquals(expected, store.updateAtomicField(account, SCHEMA_LOGIN_ACCOUNT, increment, null).get()
					.asObjectElement().get("versioning").valueAsInt());
	}

	@Test
	public void unknownResourceFailsTheCallback() throws Exception {
		// "Scale" is not a schema this store knows, so the read must report a failure through the
		// callback. await() blocks until that callback has arrived.
		Recorder read = new Recorder();
		store.readElement(1, "Scale", read);
		assertNotNull(read.await().failure);
	}

	/**
	 * An ORMLite table with no columns of its own; its fields come from the generic security User
	 * base, bound to this class.
	 */
	@DatabaseTable(tableName = "Credential")
	public static class Credential extends com.cydenex.datastore.security.User<Credential> {
	}

	/**
	 * Knows a single resource: getSchema maps only "Credential" and returns null for any other
	 * name. createTables creates that table if it is missing, logging is off, and getLog returns
	 * null for every change.
	 */
	static class CredentialStoreHelper implements SqliteStoreHelper {
		@Override
		public Class<?> getSchema(String resource) {
			return "Credential".equals(resource) ? Credential.class : null;
		}

		@Override
		public void createTables(ConnectionSource connectionSource) throws SQLException {
			TableUtils.createTableIfNotExists(connectionSource, Credential.class);
		}

		@Override
		public boolean isLoggingEnabled() {
			return false;
		}

		@Override
		public Class<Credential> getCredentialSchema() {
			return Credential.class;
		}

		@Override
		public Model<?, ?> getLog(Model<?, ?> model, Log.Action action) {
			return null;
		}
	}

	@Test
	public void loginChecksThePassword() throws Exception {
		// The file sits in the app's external files directory, apart from the stores
		// DataStoreHelper hands out.
		String path = new File(context.getExternalFilesDir(null), "credentials.db").getPath();
		// The direct executor service runs the store's tasks on the calling thread.
		SqliteStore credentials = new SqliteStore(new DatabaseOpenHelper(context, path, 1, new CredentialStoreHelper()),
				MoreExecutors.newDirectExecutorService());
		credentials.createElement(new JsonObjectElement("{\"username\":\"ann\",\"password\":\"secret\"}"), "Credential", null).get();
		assertNull(login(credentials, "ann", "secret").failure);
		// A wrong password fails with a message naming the username, and an unknown username also
		// fails.
		assertTrue(login(credentials, "ann", "wrong").failure.getMessage().contains("ann is not authorized"));
		assertNotNull(login(credentials, "bob", "secret").failure);
		// This store was built here rather than through DataStoreHelper, so its helper is closed
		// here.
		credentials.getHelper().close();
	}

	/**
	 * Starts the login with a fresh Recorder as the callback and blocks in await() until the
	 * result arrives.
	 */
	private static Recorder login(SqliteStore store, String username, String password) throws InterruptedException {
		Recorder login = new Recorder();
		store.login(username, password, login);
		return login.await();
	}
}
