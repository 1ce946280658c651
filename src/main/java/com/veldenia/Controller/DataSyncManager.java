/*
 * Brings a user's local SQLite data and the remote REST store into step when the device is online.
 * The constructor saves the email, checks connectivity and the local database file, and loads the
 * pending OfflineLog entries and the cached login account. It then replays the pending logs,
 * compares local and remote account versioning, or goes straight to exporting and downloading a
 * fresh database through DownloadAsyncTask. synchronizeData sends one log at a time down the add,
 * update or delete path, and each answer is appended to updateList, whose size tells the loop a
 * record is done. Results reach the caller through onPostUpdate with a Mode; the UI paths cast the
 * context to an Activity.
 */
package com.veldenia.Controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.veldenia.Object.LoginAccount;
import com.veldenia.Object.OfflineLog;
import com.veldenia.Object.Reading;
import com.veldenia.Object.User;
import com.veldenia.R;
import com.veldenia.common.Utils;
import com.veldenia.db.BASqliteStoreHelper;
import com.veldenia.db.DataStoreHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.cydenex.android.util.JALog;
import com.cydenex.datastore.DataElement;
import com.cydenex.datastore.Datastore;
import com.cydenex.datastore.ObjectElement;
import com.cydenex.datastore.callback.StoreCallback;
import com.cydenex.datastore.exception.DatastoreException;
import com.cydenex.datastore.rest.JsonObjectElement;
import com.cydenex.datastore.rest.RestStore;
import com.cydenex.datastore.schema.Query;
import com.cydenex.datastore.sqlite.SqliteStore;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.restlet.data.Method;

public class DataSyncManager {
	
	private static final String TAG = "DataSyncManager";

	/**
	 * Default-preferences key holding a comma-separated list of emails for accounts created while
	 * offline; these accounts skip the version check and replay their logs at once.
	 */
	public static final String OFFLINE_CREATED_USER = "offline-created-user";
	private Context context;
	/**
	 * Pending local changes, ordered by table name, replayed in order by synchronizeData; stays
	 * empty if the query fails.
	 */
	private List<OfflineLog> offlineLogList;
	/**
	 * Collects one entry per answered log (server JSON, error message or a marker such as "removed
	 * item"); its size is the progress counter synchronizeData waits on.
	 */
	private StackMobUpdateList<String> updateList;
	private OnUpdateListener onUpdateListener;
	private String email;
	/**
	 * Cached first row of the local login-account schema; its versioning value is compared with
	 * the remote one and is bumped in memory after each successful upload.
	 */
	private DataElement loginAccount;

	public DataSyncManager() {
	}

	/**
	 * Runs the whole decision at construction time: onPreUpdate is called first, then exactly one
	 * branch starts a sync, a version check or a download, or reports OFFLINE or ERROR. context
	 * must be an Activity for every branch that reaches runOnUiThread.
	 */
	public DataSyncManager(Context context, String email,
			OnUpdateListener onUpdateListener) {
		this.onUpdateListener = onUpdateListener;
		this.context = context;
		this.email = email;
		
		offlineLogList = new ArrayList<OfflineLog>();
		onUpdateListener.onPreUpdate();
		
		// Stores the email under "UserEmail" in the private "CurrentUser" preferences before any
		// network work, whatever the later outcome.
		SharedPreferences pref = context.getSharedPreferences("CurrentUser", Context.MODE_PRIVATE);
		pref.edit().putString("UserEmail", email).commit();

		if (isOnlineMode()) {
			// user has local db
			if (isDBExist(email)) {
				try {
					// Both loads run before the branch below, because synchronizeData reads
					// offlineLogList and checkAccountVersion reads loginAccount.
					getOfflineLogs();
					
					// get account model
					getLoginAccount();

					if (isOfflineCreatedUser(email)) {
						// the sync waits for each record's answer, so it runs off the calling (often the UI) thread
						new Thread(new Runnable() {

							@Override
							public void run() {
								try {
									synchronizeData(false);
								} catch (SQLException e) {
									e.printStackTrace();
								}
							}
						}).start();
					} else {
						
						// Without a local account row there is no version to compare, so a fresh
						// database is exported and downloaded instead.
						if (loginAccount != null)
						{
							// check version
							checkAccountVersion(email);
						}
						else
						{
							allUpdateFinished();
							return;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					this.onUpdateListener.onPostUpdate(Mode.ERROR);
				} 
			} else {
				// No database file exists for this email yet, so the server copy is fetched.
				allUpdateFinished();
			}
		} else {
			onUpdateListener.onPostUpdate(Mode.OFFLINE);
		}
	}
	
	private boolean isOfflineCreatedUser(String userName){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String specialUsers = pref.getString(OFFLINE_CREATED_USER, null);
		
		if (specialUsers != null) {
		
			String[] users = specialUsers.split(",");
			
			for(String user : users){
				if (user.equalsIgnoreCase(userName)) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Rewrites the list without the given email, leaving a trailing comma: removing "b" from "a,b"
	 * stores "a,". split drops trailing empty strings, so isOfflineCreatedUser is unaffected by
	 * the comma.
	 */
	private void deleteOfflineCreatedUser(String userName){
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String specialUsers = pref.getString(OFFLINE_CREATED_USER, null);
		
		if (specialUsers != null) {
		
			String[] users = specialUsers.split(",");
			
			String result = "";
			
			for(String user : users){
				if (!user.equalsIgnoreCase(userName)) {
					result += user + ",";
				}
			}
			
			pref.edit().putString(OFFLINE_CREATED_USER, result).commit();
		}
	}

	/**
	 * Reads all login-account rows and keeps only the first as loginAccount; an empty result or a
	 * query failure leaves the field unchanged.
	 */
	private void getLoginAccount() {
		
		SqliteStore sqliteStore = DataStoreHelper.getInstance(context)
				.getSqliteStore();

		Query query = new Query();

		sqliteStore.performQuery(query,
				BASqliteStoreHelper.SCHEMA_LOGIN_ACCOUNT,
				new StoreCallback() {

					@Override
					public void failure(DatastoreException ex,
							String schemaName) {
						ex.printStackTrace();
					}

					@Override
					public void success(DataElement datas, String schemaName) {
						if (null != datas && datas.isArray() && datas.asArrayElement().size() > 0) {
							loginAccount = datas.asArrayElement().get(0).asObjectElement();
						}
					}
				});

	}

	/**
	 * Sorting table_name descending puts "User" rows before "Reading" rows ('U' sorts after 'R'),
	 * so users are sent before the readings that belong to them.
	 */
	private void getOfflineLogs() {

		SqliteStore sqliteStore = DataStoreHelper.getInstance(context)
				.getSqliteStore();
		
		try {
			offlineLogList = OfflineLog.find(
					sqliteStore.getHelper().getConnectionSource(),
					OfflineLog.class,
					new Query().fieldIsOrderedBy("table_name",
							Query.Ordering.DESCENDING));
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Outcome passed to onPostUpdate: ONLINE after a finished sync or download, OFFLINE when there
	 * is no network, ERROR on a failed step.
	 */
	public enum Mode {
		ONLINE(0), OFFLINE(1), ERROR(2);

		private int mode;

		private Mode(int mode) {
			this.mode = mode;
		}
	}

	private boolean isOnlineMode() {

		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network counts as offline; otherwise a connection that is still being set up
		// already counts as online.
		boolean isOnline = connManager.getActiveNetworkInfo() == null ? false
				: connManager.getActiveNetworkInfo().isConnectedOrConnecting();
				
		return isOnline;

	}
	
	public static boolean isOnlineMode(Context context) {		
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean isOnline = connManager.getActiveNetworkInfo() == null ? false
				: connManager.getActiveNetworkInfo().isConnectedOrConnecting();
				
		return isOnline;

	}

	/**
	 * Atomically adds 1 to the remote "versioning" field of the ba_accounts record keyed by the
	 * account email, then copies the value the server returns into the local login account.
	 * Failures are only logged.
	 */
	public static void updateVersioningWithStackMob(final Context context,
			ConnectionSource connectionSource, LoginAccount account)
			throws SQLException {

		final RestStore restStore = DataStoreHelper.getInstance(context).getRestStore();

		restStore.updateAtomicField(
				account.getEmail(), "ba_accounts",
				new Datastore.AtomicOperation("versioning",
						Datastore.AtomicOperation.Operator.INCREMENT, 1), new StoreCallback() {

					@Override
					public void failure(DatastoreException ex, String schemaName) {
						
						JALog.e(TAG, ex.getMessage());
					}

					@Override
					public void success(DataElement datas, String schemaName) {
						try {
							updateVersioningWithLocalDB(context, datas);
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Called from store callbacks after each successful upload. It first raises the cached
	 * loginAccount versioning by one so later comparisons see the change, then increments the
	 * remote counter and blocks the calling thread until either callback has fired.
	 */
	private void updateVersioningWithStackMob() throws SQLException {

		loginAccount.asObjectElement().set(
				"versioning",
				loginAccount.asObjectElement().get("versioning")
						.valueAsInt() + 1);

		ObjectElement oje = new JsonObjectElement();
		oje.set("username", loginAccount.asObjectElement()
				.get("email").valueAsString());
		oje.set("versioning", loginAccount.asObjectElement()
				.get("versioning").valueAsInt() + 1);

		RestStore restStore = DataStoreHelper.getInstance(context)
				.getRestStore();

		// the record counts as answered once the new version is written, so that no download overtakes it
		final CountDownLatch written = new CountDownLatch(1);
		restStore.updateAtomicField(loginAccount.asObjectElement().get("email").valueAsString(),
				"ba_accounts", 
				new Datastore.AtomicOperation("versioning",
						Datastore.AtomicOperation.Operator.INCREMENT, 1), new StoreCallback() {

					@Override
					public void failure(DatastoreException ex, String schemaName) {
						
						JALog.e(TAG, ex.getMessage());
						written.countDown();
					}

					@Override
					public void success(DataElement datas, String schemaName) {
						try {
							updateVersioningWithLocalDB(context, datas);
						} catch (SQLException e) {
							e.printStackTrace();
						} finally {
							written.countDown();
						}
					}
				});
		// Waiting here keeps the record from being counted in updateList before its version write
		// finishes; an interrupt ends the wait early and restores the interrupt flag.
		try {
			written.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Maps the log's table name to the remote resource; any other table is counted as answered at
	 * once so the sync loop does not wait on it.
	 */
	private void determineTable(OfflineLog l) throws SQLException {

		String tableName = l.getTableName();

		if (tableName.equals(User.class.getSimpleName())) {
			determineAction(l, "ba_users");
		} else if (tableName.equals(Reading.class.getSimpleName())) {
			determineAction(l, "measurements");
		} else {
			updateList.addIndex("unknown table");
		}
	}

	/**
	 * Action codes: 0 creates, 1 updates, 2 deletes the remote record. Each of the three paths
	 * adds exactly one entry to updateList, either directly or from its store callback.
	 */
	private void determineAction(OfflineLog l, String table)
			throws SQLException {

		switch (l.getAction()) {
		case 0: // add
			addRecord(l, table);
			break;
		case 1: // update
			updateRecord(l, table);
			break;
		case 2: // delete
			deleteRecord(l, table);
			break;
		}
	}

	/**
	 * Looks up the local login account by the stored account email and writes the server's
	 * versioning into it. If the response has no primitive versioning, the update is made with an
	 * empty object.
	 */
	private static void updateVersioningWithLocalDB(final Context context, DataElement datas)
			throws SQLException {
		
		SqliteStore sqliteStore = DataStoreHelper.getInstance(context).getSqliteStore();
		
		LoginAccount account = LoginAccount.getAccountWithEmail(sqliteStore.getHelper().getConnectionSource(), Utils.getAccountEmail(context));
		
		final DataElement elem = datas.asObjectElement().get("versioning");
		
		JsonObjectElement oje  = new JsonObjectElement();
		
		if (elem != null && elem.isPrimitive()) {
			oje.set("versioning", elem.asPrimitiveElement().valueAsInt());

			JALog.i("updateVersioningWithLocalDB", elem.asPrimitiveElement().valueAsInt() + "");
		}
		
		sqliteStore.updateElement(account.getId(), oje, BASqliteStoreHelper.SCHEMA_LOGIN_ACCOUNT, null);
	}

	/**
	 * Any table name other than User is looked up as a Reading; a lookup error is treated as a
	 * missing row.
	 */
	private boolean isObjectExist(OfflineLog log) {

		SqliteStore sqliteStore = DataStoreHelper.getInstance(context)
				.getSqliteStore();

		if (log.getTableName().equals(User.class.getSimpleName())) {

			User user = null;
			try {
				user = User.getUserWithId(sqliteStore.getHelper()
						.getConnectionSource(), log.getObjectId());
			} catch (SQLException e) {
				e.printStackTrace();
			}

			if (user == null) {
				return false;
			}
		} else {
			Reading reading = null;
			try {
				reading = Reading.getReadingById(sqliteStore.getHelper()
						.getConnectionSource(), log.getObjectId());
			} catch (SQLException e) {
				e.printStackTrace();
			}

			if (reading == null) {
				return false;
			}
		}

		return true;
	}

	/**
	 * If the local row was deleted after the log was written, the log is dropped and counted
	 * without contacting the server. On a remote failure only the message is counted and the log
	 * stays for the next sync.
	 */
	private void addRecord(final OfflineLog l, String table) {

		if (!isObjectExist(l)) {
			SqliteStore sqliteStore = DataStoreHelper.getInstance(context)
					.getSqliteStore();

			try {
				OfflineLog.deleteOfflineLog(sqliteStore.getHelper()
						.getConnectionSource(), l);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			updateList.addIndex("removed item");
			return;
		}

		DataElement elem = getNeedUpdateObject(l);

		RestStore store = DataStoreHelper.getInstance(context).getRestStore();
		store.createElement(elem, table, new StoreCallback() {

			@Override
			public void failure(DatastoreException ex, String schemaName) {

				updateList.addIndex(ex.getMessage());
			}

			@Override
			public void success(DataElement datas, String schemaName) {
				
				// Order on success: save the remote id locally, raise the version (waits for the
				// server), delete the log, then count the record, so the loop moves on only after
				// the local state is written.
				try {
					updateObjectId(l, datas);
					updateVersioningWithStackMob();
				} catch (SQLException e) {
					e.printStackTrace();
				}

				SqliteStore sqliteStore = DataStoreHelper.getInstance(context)
						.getSqliteStore();

				Dao<OfflineLog, Integer> daoOfflineLog = null;

				try {
					daoOfflineLog = DaoManager.createDao(sqliteStore
							.getHelper().getConnectionSource(),
							OfflineLog.class);
				} catch (SQLException e) {
					e.printStackTrace();
				}

				try {
					daoOfflineLog.delete(l);
				} catch (SQLException e) {
					e.printStackTrace();
				}
				
				updateList.addIndex(datas.toJson());
			}
		});
	}

	/**
	 * Writes the id the server assigned back into the local row, keyed by the log's local object
	 * id. User rows use ba_db_user_id and ba_user_id; anything else is treated as a reading with
	 * id and measurement_id.
	 */
	private void updateObjectId(final OfflineLog l, final DataElement datas) {
		SqliteStore sqliteStore = DataStoreHelper.getInstance(context).getSqliteStore();

		String tableName = l.getTableName();
		String schemaName = null;
		String columnName = null;
		String stackmobIdColumnName = null;
		
		if(tableName.equals(User.class.getSimpleName()))
		{
			schemaName = BASqliteStoreHelper.SCHEMA_USER;
			columnName = "ba_db_user_id";
			stackmobIdColumnName = "ba_user_id";
		}
		else
		{
			schemaName = BASqliteStoreHelper.SCHEMA_READING;
			columnName = "id";
			stackmobIdColumnName = "measurement_id";
		}
		
		JsonObjectElement oje = new JsonObjectElement();

		oje.set(columnName, l.getObjectId());
		
		String stackmobId = datas.asObjectElement().get(stackmobIdColumnName).valueAsString();
		
		// turn a 32-character hex id into the dashed UUID form
		if (stackmobId.length() == 32) {

			// For example "0123456789abcdef0123456789abcdef" becomes
			// "01234567-89ab-cdef-0123-456789abcdef" (8-4-4-4-12).
			stackmobId = stackmobId.substring(0, 8) + "-"
					+ stackmobId.substring(8, 12) + "-"
					+ stackmobId.substring(12, 16) + "-"
					+ stackmobId.substring(16, 20) + "-"
					+ stackmobId.substring(20);
		}
		
		oje.set(stackmobIdColumnName, stackmobId);

		sqliteStore.updateElement(l.getObjectId(), oje,
				schemaName, null);
	}

	/**
	 * Loads the User or Reading by local id, sets its remote id and saves it; other table names
	 * change nothing.
	 */
	private void updateLocalStackMobId(String tableName, int objectId,
			String stackmobId) throws SQLException {

		SqliteStore sqliteStore = DataStoreHelper.getInstance(context)
				.getSqliteStore();

		if (tableName.equals(User.class.getSimpleName())) {
			User user = User.getUserWithId(sqliteStore.getHelper()
					.getConnectionSource(), objectId);
			user.setStackMobId(stackmobId);

			User.updateUserWithLocal(sqliteStore.getHelper()
					.getConnectionSource(), user);
		} else if (tableName.equals(Reading.class.getSimpleName())) {
			Reading reading = Reading.getReadingById(sqliteStore.getHelper()
					.getConnectionSource(), objectId);
			reading.setStackMobId(stackmobId);

			Reading.updateReadingWithLocal(sqliteStore.getHelper()
					.getConnectionSource(), reading);
		}
	}

	/**
	 * Builds the upload payload from the current local row: users through
	 * User.toJsonObjectElement, readings through Reading.toHashMap. A blank table name, an unknown
	 * table or an SQL error gives null.
	 */
	private DataElement getNeedUpdateObject(OfflineLog l) {

		DataElement elem = null;

		if (l.getTableName() == null || l.getTableName().equals("")) {
			return elem;
		}

		SqliteStore sqliteStore = DataStoreHelper.getInstance(context)
				.getSqliteStore();

		String tableName = l.getTableName();

		if (tableName.equals(User.class.getSimpleName())) {

			try {
				User user = User.getUserWithId(sqliteStore.getHelper()
						.getConnectionSource(), l.getObjectId());

				elem = User.toJsonObjectElement(context, user,
						sqliteStore.getHelper().getConnectionSource());

			} catch (SQLException e) {
				e.printStackTrace();
			}

		} else if (tableName.equals(Reading.class.getSimpleName())) {

			try {
				Reading reading = Reading.getReadingById(sqliteStore.getHelper()
						.getConnectionSource(), l.getObjectId());
				elem = Reading.toHashMap(reading,
						sqliteStore.getHelper().getConnectionSource());

			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		return elem;

	}

	/**
	 * Updates the remote record whose id is stored in the local row. A log whose row is gone is
	 * dropped, and a row without a remote id is counted as "no remote id" with its log kept.
	 */
	private void updateRecord(final OfflineLog l, String table)
			throws SQLException {

		SqliteStore sqliteStore = DataStoreHelper.getInstance(context)
				.getSqliteStore();

		if (!isObjectExist(l)) {
			try {
				OfflineLog.deleteOfflineLog(sqliteStore.getHelper()
						.getConnectionSource(), l);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			updateList.addIndex("removed item");
			return;
		}

		String uuidName = "";
		String resourceName = "";

		if (l.getTableName().equals(User.class.getSimpleName())) {
			uuidName = "ba_user_id";
			resourceName = "ba_users";
		} else if (l.getTableName().equals(Reading.class.getSimpleName())) {
			uuidName = "measurement_id";
			resourceName = "measurements";
		}

		DataElement elem = getNeedUpdateObject(l);

		RestStore store = DataStoreHelper.getInstance(context).getRestStore();

		if (elem.asObjectElement().get(uuidName) == null) {
			updateList.addIndex("no remote id");
			return;
		}

		String uuid = elem.asObjectElement().get(uuidName).valueAsString();
		
		// turn a 32-character hex id into the dashed UUID form
		if (uuid.length() == 32) {

			// Same 8-4-4-4-12 conversion as in updateObjectId, so the remote id matches the dashed
			// form used in the request path.
			uuid = uuid.substring(0, 8) + "-"
					+ uuid.substring(8, 12) + "-"
					+ uuid.substring(12, 16) + "-"
					+ uuid.substring(16, 20) + "-"
					+ uuid.substring(20);
		}
		
		store.updateElement(uuid, elem, resourceName, new StoreCallback() {

			@Override
			public void failure(DatastoreException ex, String schemaName) {
				updateList.addIndex(ex.getMessage());
			}

			@Override
			public void success(DataElement datas, String schemaName) {
				
				try {
					updateObjectId(l, datas);
					updateVersioningWithStackMob();

					SqliteStore sqliteStore = DataStoreHelper.getInstance(
							context).getSqliteStore();

					Dao<OfflineLog, Integer> daoOfflineLog = DaoManager
							.createDao(sqliteStore.getHelper()
									.getConnectionSource(), OfflineLog.class);

					daoOfflineLog.delete(l);
				} catch (SQLException e) {
					e.printStackTrace();
				}
				
				updateList.addIndex(datas.toJson());
			}
		});
	}

	/**
	 * Deletes by the remote id saved on the log itself, because the local row no longer exists. A
	 * log with no remote id never reached the server, so it is simply removed.
	 */
	private void deleteRecord(OfflineLog l, String table) throws SQLException {

		String resourceName = "";

		if (l.getTableName().equals(User.class.getSimpleName())) {
			resourceName = "ba_users";
		} else if (l.getTableName().equals(Reading.class.getSimpleName())) {
			resourceName = "measurements";
		}

		final OfflineLog offlineLog = l;
		
		String stackmobId = l.getStackmobId();
		
		if (stackmobId == null || stackmobId.equals("")) {
			OfflineLog.deleteOfflineLog(DataStoreHelper.getInstance(context)
					.getSqliteStore().getHelper().getConnectionSource(), l);
			updateList.addIndex("removed item");
			return;
		}

		
		RestStore restStore = DataStoreHelper.getInstance(context)
				.getRestStore();

		restStore.deleteElement(stackmobId, resourceName, new StoreCallback() {

			@Override
			public void failure(DatastoreException ex, String schemaName) {
				updateList.addIndex(ex.getMessage());
			}

			@Override
			public void success(DataElement datas, String schemaName) {
				try {
					updateVersioningWithStackMob();
				
					SqliteStore sqliteStore = DataStoreHelper.getInstance(
							context).getSqliteStore();

					Dao<OfflineLog, Integer> daoOfflineLog = DaoManager
							.createDao(sqliteStore.getHelper()
									.getConnectionSource(), OfflineLog.class);

					daoOfflineLog.delete(offlineLog);
				} catch (SQLException e) {
					e.printStackTrace();
				}
				
				updateList.addIndex(datas.toJson());
			}
		});

	}

	/**
	 * Thread-safe list used as a completion counter: store callbacks append from their threads
	 * while synchronizeData reads the size from its own.
	 */
	@SuppressWarnings("serial")
	private class StackMobUpdateList<E> extends ArrayList<E> {

		/**
		 * Number of logs this run expects, set from offlineLogList.size() when the list is
		 * created.
		 */
		private int count;
		private boolean isDownloadDB;

		public StackMobUpdateList(int count, boolean isDownloadDB) {
			this.count = count;
			this.isDownloadDB = isDownloadDB;
		}

		public synchronized void addIndex(E e) {
			this.add(e);
			this.size();
		}

		// synchronizeData polls the size while the stores' threads add to the list
		public synchronized int size() {
			return super.size();
		}
	}

	private static final int DOWNLOAD_DB_RETRY_COUNT = 5;
	/**
	 * Fetches a fresh copy of the user's database. doInBackground does no work, so onPostExecute,
	 * which runs on the UI thread, starts the export request right away.
	 */
	public class DownloadAsyncTask extends AsyncTask<String, Void, Mode> {
		
		/**
		 * Status value in the export or operation record that means the export is complete and
		 * "target" holds the download URL.
		 */
		private static final int EXPORT_FINISH = 4;

		public DownloadAsyncTask() {
		}

		@Override
		protected Mode doInBackground(String... email) {
			return null;
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		public void onPostExecute(Mode mode) {
			super.onPostExecute(mode);
			exportDB();
		}
		
		/**
		 * Stops if the email would give a file path outside the app's files directory. All SQLite
		 * stores are released before the file is overwritten, so no open connection keeps the old
		 * database.
		 */
		private void downloadDB(String dbUrl){
			File dbFile = getDBFile(email);
			if (dbFile == null) {
				JALog.e(TAG, "invalid database file name");
				return;
			}
			
			DataStoreHelper.getInstance(context).releaseAllSqliteStore();
			
			HTTPDownload.download(context, dbUrl, dbFile.getAbsolutePath());
		}
		
		/**
		 * Asks the server to export the account's data, then uses one callback for both the first
		 * answer and every later operations read until the status reaches EXPORT_FINISH.
		 */
		private void exportDB() {

			RestStore restStore = DataStoreHelper.getInstance(context)
					.getRestStore();

			// polls the export operation until it is finished, then downloads the db
			StoreCallback callback = new StoreCallback() {
				
				@Override
				public void success(DataElement datas, String schemaName) {
					
					if(datas == null || datas.isNull()){
						return;
					}
					
					ObjectElement ele;
					
					// The answer may be a single object or an array; for an array only the first
					// element is examined.
					if(datas.isObject()){
						ele = datas.asObjectElement();
					}else{
						ele = datas.asArrayElement().get(0).asObjectElement();
					}
					
					DataElement eleStatus = ele.get("status");
					
					// A response without a primitive status ends polling without calling the
					// listener.
					if(eleStatus == null || !eleStatus.isPrimitive()){
						return;
					}
					
					if(eleStatus.asPrimitiveElement().valueAsInt() == EXPORT_FINISH){
						DataElement elem = ele.get("target");

						if (elem != null && elem.isPrimitive()) {
							final String url = elem.asPrimitiveElement().valueAsString();

							// The download finishes before ONLINE is posted, so the listener
							// reopens a complete file.
							downloadDB(url);
							
							((Activity) context).runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									JALog.d("exportDB", "finish export db");
									onUpdateListener.onPostUpdate(Mode.ONLINE);
								}
							});
						}
						
					}else{
						// Not finished yet: reads the operations record named by operation_id and
						// passes this same callback, so polling continues until status 4 or a
						// failure.
						DataElement export_id = ele.get("operation_id");
						
						restStore.readElement(export_id.valueAsLong(),
								"operations", this);
					}
				}
				
				@Override
				public void failure(DatastoreException ex, String schemaName) {
					JALog.e(TAG, ex.getMessage());
					
					((Activity) context).runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							onUpdateListener.onPostUpdate(Mode.ERROR);
						}
					});
				}
			};
			
			restStore.performAction(Method.GET, Utils
					.getAccountEmail(context), "export", null, null, callback);
		}
	}

	/**
	 * Replays offlineLogList one record at a time on the calling thread, which must not be the UI
	 * thread because it spins while waiting. With isDownloadNewDB true it then downloads a fresh
	 * database; otherwise it reports ONLINE.
	 */
	private void synchronizeData(boolean isDownloadNewDB) throws SQLException {

		updateList = new StackMobUpdateList<String>(offlineLogList.size(),
				isDownloadNewDB);

		try {
			// With three logs: record 0 is sent at size 0, record 1 once one answer is in (size
			// 1), record 2 at size 2, and the final wait below ends at size 3.
			for (int i = 0; i < offlineLogList.size(); i++) {
				// wait until the previous record has been answered
				while (updateList.size() != i) {
				}
				JALog.i("sync", offlineLogList.toString());

				// A thrown exception stops the remaining records and reports ERROR once.
				determineTable(offlineLogList.get(i));
			}
		} catch (Exception e) {
			e.printStackTrace();
			this.onUpdateListener.onPostUpdate(Mode.ERROR);
			return;
		}
		
		while (updateList.size() != offlineLogList.size()) {};
			

			if (isDownloadNewDB) {
				allUpdateFinished();
			} else {
				onUpdateListener.onPostUpdate(Mode.ONLINE);
			}
		
	}

	/**
	 * Compares the cached local version with the remote "versioning" of the ba_accounts record.
	 * With pending logs, each case asks the user first: a newer remote or newer local version
	 * leads to upload then download, and an equal version leads to upload only. Without pending
	 * logs, a differing version downloads at once and an equal one reports ONLINE.
	 */
	private void checkAccountVersion(final String username) throws SQLException {

		// Read before the request, so the comparison uses the value from the cached login account
		// at call time.
		final int dbAccountVersion = getAccountVersionFromDB(username);

		RestStore restStore = DataStoreHelper.getInstance(context)
				.getRestStore();

		restStore.readElement(username, "ba_accounts",
				new StoreCallback() {

					@Override
					public void failure(DatastoreException ex,
							String schemaName) {

						onUpdateListener.onPostUpdate(Mode.ERROR);
					}

					@Override
					public void success(DataElement datas, String schemaName) {

						if (null != datas && datas.isObject()) {
							DataElement elem = datas.asObjectElement().get(
									"versioning");

							// Remote newer, for example local 3 and remote 5: pending changes are
							// offered for upload before the newer server copy replaces the local
							// database.
							if (elem != null && elem.isPrimitive()
									&& dbAccountVersion < elem
											.asPrimitiveElement().valueAsInt()) {
								
								if (offlineLogList.size() > 0) {
									((Activity) context)
											.runOnUiThread(new Runnable() {

												@Override
												public void run() {

													AlertDialog.Builder builder = null;
													
													// The dialog is attached to the parent activity when
													// this activity has one.
													if (((Activity) context)
															.getParent() != null) {
														builder = new AlertDialog.Builder(
																((Activity) context)
																		.getParent());
													} else {
														builder = new AlertDialog.Builder(
																context);
													}
													
													
													builder.setMessage(context
															.getString(R.string.sync_db_text));
													
													builder.setPositiveButton(
															context.getString(R.string.yes),
															new DialogInterface.OnClickListener() {

																@Override
																public void onClick(
																		DialogInterface dialog,
																		int which) {

																	// The sync spins until every record is answered, so
																	// it runs on a new thread rather than the dialog's
																	// UI thread.
																	new Thread(
																			new Runnable() {

																				@Override
																				public void run() {
																					try {
																						synchronizeData(true);
																					} catch (SQLException e) {
																						e.printStackTrace();
																					}

																				}
																			})
																			.start();

																}

															});
													builder.setNegativeButton(
															context.getString(R.string.no),
															new DialogInterface.OnClickListener() {

																@Override
																public void onClick(
																		DialogInterface dialog,
																		int which) {

																	// Declining skips both upload and download; the
																	// pending logs remain for a later run.
																	onUpdateListener
																			.onPostUpdate(Mode.ONLINE);
																}
															});
													builder.show();
												}
											});
								} else {
									// Nothing to upload, so the newer server database is fetched
									// directly.
									allUpdateFinished();
								}
							} else if (elem != null
									&& elem.isPrimitive()
									&& dbAccountVersion > elem
											.asPrimitiveElement().valueAsInt()) {
								
								// Local newer, for example local 6 and remote 4; the message shown
								// is sync_db_and_overwrite_text, and accepting uploads and then
								// downloads.
								if (offlineLogList.size() > 0) {
									((Activity) context)
											.runOnUiThread(new Runnable() {

												@Override
												public void run() {

													AlertDialog.Builder builder = null;
													
													if (((Activity) context)
															.getParent() != null) {
														builder = new AlertDialog.Builder(
																((Activity) context)
																		.getParent());
													} else {
														builder = new AlertDialog.Builder(
																context);
													}
													
													
													builder.setMessage(context
															.getString(R.string.sync_db_and_overwrite_text));
													
													builder.setPositiveButton(
															context.getString(R.string.yes),
															new DialogInterface.OnClickListener() {

																@Override
																public void onClick(
																		DialogInterface dialog,
																		int which) {

																	new Thread(
																			new Runnable() {

																				@Override
																				public void run() {
																					try {
																						synchronizeData(true);
																					} catch (SQLException e) {
																						e.printStackTrace();
																					}

																				}
																			})
																			.start();

																}

															});
													builder.setNegativeButton(
															context.getString(R.string.no),
															new DialogInterface.OnClickListener() {

																@Override
																public void onClick(
																		DialogInterface dialog,
																		int which) {

																	onUpdateListener
																			.onPostUpdate(Mode.ONLINE);
																}
															});
													builder.show();
												}
											});
								} else {
									allUpdateFinished();
								}
							} else {
								// Versions equal, or the remote versioning is missing or not
								// primitive: only the pending logs are uploaded, with no download
								// afterwards.
								if (offlineLogList.size() > 0) {
									((Activity) context)
											.runOnUiThread(new Runnable() {

												@Override
												public void run() {

													AlertDialog.Builder builder = null;
													
													if (((Activity) context)
															.getParent() != null) {
														builder = new AlertDialog.Builder(
																((Activity) context)
																		.getParent());
													} else {
														builder = new AlertDialog.Builder(
																context);
													}
													
													builder.setMessage(context
															.getString(R.string.sync_db_text));
													builder.setPositiveButton(
															context.getString(R.string.yes),
															new DialogInterface.OnClickListener() {

																@Override
																public void onClick(
																		DialogInterface dialog,
																		int which) {

																	new Thread(
																			new Runnable() {

																				@Override
																				public void run() {
																					try {
																						synchronizeData(false);
																					} catch (SQLException e) {
																						e.printStackTrace();
																					}

																				}
																			})
																			.start();

																}

															});
													builder.setNegativeButton(
															context.getString(R.string.no),
															new DialogInterface.OnClickListener() {

																@Override
																public void onClick(
																		DialogInterface dialog,
																		int which) {

																	onUpdateListener
																			.onPostUpdate(Mode.ONLINE);
																}
															});
													builder.show();
												}
											});

								} else {
									onUpdateListener.onPostUpdate(Mode.ONLINE);
								}
							}
						}else if(onUpdateListener != null) {
							// A response that is not an object reports ERROR.
							onUpdateListener.onPostUpdate(Mode.ERROR);
						}
					}
				});
	}

	/**
	 * Returns the cached login account's versioning, or 0 when there is no account or no primitive
	 * versioning value.
	 */
	private int getAccountVersionFromDB(String email) throws SQLException {

		int version = 0;

		if (loginAccount != null) {
			final DataElement elem = loginAccount.asObjectElement().get(
					"versioning");

			if (elem != null && elem.isPrimitive()) {
				version = elem.asPrimitiveElement().valueAsInt();
			}
		}

		return version;
	}

	private boolean isDBExist(String email) {

		File dbFile = getDBFile(email);

		return dbFile != null && dbFile.exists();
	}

	/**
	 * Builds "<email>_ba.db" in the app's external files directory and returns null if the
	 * canonical path leaves that directory. For example an email of "../x" resolves to the parent
	 * directory and is rejected; an I/O error while resolving also gives null.
	 */
	private File getDBFile(String email) {
		File baseDir = context.getExternalFilesDir(null);
		File dbFile = new File(baseDir, email + "_ba.db");

		try {
			// When the external files directory is unavailable, both paths resolve against the
			// working directory, so the prefix check still compares like with like.
			String basePath = (baseDir != null ? baseDir : new File("."))
					.getCanonicalPath();
			String filePath = dbFile.getCanonicalPath();
			// A separator is added before the startsWith test, so a sibling directory whose name
			// merely begins with the base name does not pass.
			String prefix = basePath.endsWith(File.separator) ? basePath
					: basePath + File.separator;
			if (!filePath.startsWith(prefix)) {
				return null;
			}
		} catch (IOException e) {
			return null;
		}

		return dbFile;
	}

	/**
	 * Releases this email's SQLite store before the download replaces its file, then starts
	 * DownloadAsyncTask on the UI thread, because AsyncTask.execute must be called there.
	 */
	public void allUpdateFinished() {
		
		DataStoreHelper.getInstance(context).releaseSqliteStore(email);
		
		((Activity) context).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				DownloadAsyncTask dat = new DownloadAsyncTask();
				dat.execute(email);
			}
		});
	}

	/**
	 * Requests the export resource for dir from a fixed server address and returns the "target"
	 * string from the JSON answer. A body that does not parse or lacks "target" returns an empty
	 * string, while request errors propagate as IOException.
	 */
	public static String JsonToUrl(String dir) throws IOException {
		String url = "http://sync-server.example:8080/ba/api/";
		url = url + "export/" + dir;

		String value = HTTPDownload.HttpRequest(url);
		String target = "";
		try {
			JSONObject jObj = new JSONObject(value);
			target = jObj.getString("target");
			Log.d("",  target+"");
			
		} catch (Exception e) {
		}
		return target;
	}
}
