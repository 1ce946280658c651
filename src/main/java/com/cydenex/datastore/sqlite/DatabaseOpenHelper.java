/*
 * Opens one SQLite database file through ORMLite and, on first creation and on every version
 * upgrade alike, has the store helper create its tables.
 */
package com.cydenex.datastore.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * The ORMLite open helper of one database file, holding the store helper that knows its tables.
 * The name may be an absolute path.
 */
public class DatabaseOpenHelper extends OrmLiteSqliteOpenHelper {

	/**
	 * This may be null, and then creating or upgrading the database adds no tables.
	 */
	private final SqliteStoreHelper storeHelper;

	public DatabaseOpenHelper(Context context, String databaseName, int databaseVersion, SqliteStoreHelper storeHelper) {
		super(context, databaseName, null, databaseVersion);
		this.storeHelper = storeHelper;
	}

	public SqliteStoreHelper getStoreHelper() {
		return storeHelper;
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		createTables(connectionSource);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		// An upgrade drops and alters nothing here; tables and rows stay unless the store helper
		// changes them.
		createTables(connectionSource);
	}

	private void createTables(ConnectionSource connectionSource) {
		try {
			if (storeHelper != null)
				storeHelper.createTables(connectionSource);
		} catch (SQLException ex) {
			// It is rethrown unchecked because the open-helper callbacks cannot throw
			// SQLException.
			throw new IllegalStateException("Cannot create the tables.", ex);
		}
	}
}
