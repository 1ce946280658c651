/*
 * Declares the four tables of the app's SQLite store and answers the store's lookups for them. A
 * schema is found by its class's simple name, which is why each SCHEMA_ constant equals its class
 * name. Store-side logging, the credential schema and log models are all turned off by returning
 * false or null.
 */
package com.veldenia.db;

import com.cydenex.datastore.schema.Log;
import com.cydenex.datastore.schema.Model;
import com.cydenex.datastore.sqlite.SqliteStoreHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.veldenia.Object.LoginAccount;
import com.veldenia.Object.OfflineLog;
import com.veldenia.Object.Reading;
import com.veldenia.Object.User;

import java.sql.SQLException;

/**
 * The app's tables for the SqliteStore: each schema name is its table's name. The app logs its own
 * offline changes in OfflineLog, so the store's logging is off.
 */
public class BASqliteStoreHelper implements SqliteStoreHelper {

	public static final String SCHEMA_LOGIN_ACCOUNT = "LoginAccount";
	public static final String SCHEMA_USER = "User";
	public static final String SCHEMA_READING = "Reading";
	public static final String SCHEMA_OFFLINE_LOG = "OfflineLog";

	private static final Class<?>[] SCHEMAS = { LoginAccount.class, User.class, Reading.class, OfflineLog.class };

	@Override
	public Class<?> getSchema(String resource) {
		for (Class<?> schema : SCHEMAS) {
			// An unknown name, or one differing only in case, gives null.
			if (schema.getSimpleName().equals(resource))
				return schema;
		}
		return null;
	}

	@Override
	public void createTables(ConnectionSource connectionSource) throws SQLException {
		// createTableIfNotExists lets this run again on a database that already has some or all of
		// the tables.
		for (Class<?> schema : SCHEMAS)
			TableUtils.createTableIfNotExists(connectionSource, schema);
	}

	@Override
	public boolean isLoggingEnabled() {
		return false;
	}

	@Override
	public Class<? extends com.cydenex.datastore.security.User> getCredentialSchema() {
		return null;
	}

	@Override
	public Model<?, ?> getLog(Model<?, ?> model, Log.Action action) {
		return null;
	}
}
