/*
 * Hands out the app's data stores from one shared instance. SQLite stores are opened on first use,
 * one per account e-mail, and cached until released. REST stores and the remote plist store are
 * built anew on each call, and the REST one reads the current token from the default preferences.
 */
package com.veldenia.db;

import android.content.Context;
import android.preference.PreferenceManager;

import com.cydenex.datastore.plist.RemotePlistFileStore;
import com.cydenex.datastore.rest.RestStore;
import com.cydenex.datastore.rest.oauth.MemoryToken;
import com.cydenex.datastore.sqlite.DatabaseOpenHelper;
import com.cydenex.datastore.sqlite.SqliteStore;
import com.google.common.util.concurrent.MoreExecutors;
import com.veldenia.Controller.ConfigurationManager;
import com.veldenia.common.Utils;
import com.veldenia.oauth.BAOAuthRestStoreClient;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's way to its stores: one SqliteStore per account on getExternalFilesDir(null)/<email>_ba.db,
 * running on the calling thread; the REST store on the configured endpoints with the token kept in
 * the preferences; the remote configuration plist.
 */
public class DataStoreHelper {

	private static final int DATABASE_VERSION = 1;

	private static DataStoreHelper instance;

	private final Context context;
	/**
	 * Open stores keyed by account e-mail; every method that touches the map is synchronized on
	 * the instance.
	 */
	private final Map<String, SqliteStore> sqliteStores = new HashMap<String, SqliteStore>();

	private DataStoreHelper(Context context) {
		this.context = context;
	}

	public static synchronized DataStoreHelper getInstance(Context context) {
		Context app = context.getApplicationContext();
		// A different application context replaces the instance, and the old one's databases are
		// closed first so they are not left open.
		if (instance == null || instance.context != app) {
			if (instance != null)
				instance.releaseAllSqliteStore();
			instance = new DataStoreHelper(app);
		}
		return instance;
	}

	public synchronized SqliteStore getSqliteStore(String email) {
		// The database file is named after the e-mail, so a null or empty one is rejected.
		if (email == null || email.length() == 0)
			throw new IllegalArgumentException("No account e-mail for the database.");
		SqliteStore store = sqliteStores.get(email);
		if (store == null) {
			String path = new File(context.getExternalFilesDir(null), email + "_ba.db").getAbsolutePath();
			store = new SqliteStore(new DatabaseOpenHelper(context, path, DATABASE_VERSION, new BASqliteStoreHelper()),
					MoreExecutors.newDirectExecutorService());
			sqliteStores.put(email, store);
		}
		return store;
	}

	public SqliteStore getSqliteStore() {
		// Throws IllegalArgumentException when nobody is signed in, because getAccountEmail then
		// gives "".
		return getSqliteStore(Utils.getAccountEmail(context));
	}

	public synchronized void releaseSqliteStore(String email) {
		SqliteStore store = sqliteStores.remove(email);
		// Closing and removing the store means the next getSqliteStore for this e-mail opens a new
		// helper; an e-mail with no open store changes nothing.
		if (store != null)
			store.getHelper().close();
	}

	public synchronized void releaseAllSqliteStore() {
		for (SqliteStore store : sqliteStores.values())
			store.getHelper().close();
		sqliteStores.clear();
	}

	public RestStore getRestStore() {
		return getRestStore(true);
	}

	/** With authorized false, the store sends no token (for calls made before signing in). */
	public RestStore getRestStore(boolean authorized) {
		ConfigurationManager config = ConfigurationManager.getInstance();
		String endpoint = config.getDefaultResourceEndPoint(context);
		if (!authorized)
			return new RestStore(context, endpoint);
		String token = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(BAOAuthRestStoreClient.KEY_MEMORY_TOKEN, null);
		// The token is read at each call, so a store built after signing in carries the token that
		// sign-in saved.
		return new RestStore(new BAOAuthRestStoreClient(context, endpoint,
				config.getDefaultAuthoirzationEndPoint(context), MemoryToken.deserialize(token)));
	}

	public RemotePlistFileStore getRemotePlistFileStore() {
		// Built on each call from the configuration's DATA_URI.
		return new RemotePlistFileStore(ConfigurationManager.getInstance().DATA_URI);
	}
}
