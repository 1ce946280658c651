package com.cydenex.datastore.sqlite;

import com.j256.ormlite.support.ConnectionSource;
import com.cydenex.datastore.schema.Log;
import com.cydenex.datastore.schema.Model;
import com.cydenex.datastore.security.User;

import java.sql.SQLException;

/**
 * What a SqliteStore needs from the app: the model class of each resource, the tables of a new
 * database, the credential schema for login and the log rows of changes.
 */
public interface SqliteStoreHelper {

	/** The model class of a resource name, or null if the store has none. */
	Class<?> getSchema(String resource);

	/** Called when the database file is created or upgraded: create the tables it lacks. */
	void createTables(ConnectionSource connectionSource) throws SQLException;

	boolean isLoggingEnabled();

	/** The model login checks, or null if the store has no login. */
	Class<? extends User> getCredentialSchema();

	/** The log row of a change, or null for none; the store creates it. */
	Model<?, ?> getLog(Model<?, ?> model, Log.Action action);
}
