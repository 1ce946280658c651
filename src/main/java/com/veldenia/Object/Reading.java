/*
 * Reading is one body-measurement record for a user, stored as a row of the local "Reading" table
 * through ORMLite and mirrored to the remote "measurements" collection through a RestStore.
 * addReading, updateReading and deleteReadingById first change the local row, then, if
 * DataSyncManager reports online mode, send the change to the remote store. On a remote failure
 * (except a 501 on delete), or when offline, they queue an OfflineLog entry holding the action,
 * the local id and, when known, the backend id. toHashMap builds the JSON sent remotely. Remote
 * successes refresh versioning through DataSyncManager with a LoginAccount.
 */
package com.veldenia.Object;

import android.content.Context;

import com.veldenia.Controller.DataSyncManager;
import com.veldenia.common.Utils;
import com.veldenia.db.BASqliteStoreHelper;
import com.veldenia.db.DataStoreHelper;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;
import com.cydenex.datastore.DataElement;
import com.cydenex.datastore.ObjectElement;
import com.cydenex.datastore.callback.StoreCallback;
import com.cydenex.datastore.exception.DatastoreException;
import com.cydenex.datastore.rest.JsonObjectElement;
import com.cydenex.datastore.rest.RestStore;
import com.cydenex.datastore.schema.Identity;
import com.cydenex.datastore.schema.Model;
import com.cydenex.datastore.schema.Query;
import com.cydenex.datastore.sqlite.SqliteStore;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Rows are read and written both through ORMLite DAOs and through the inherited Model helpers
 * (find, delete, update); all of them use the column names below.
 */
@DatabaseTable(tableName = "Reading")
public class Reading extends Model<Reading, Integer> implements Identity<Integer> {
	/**
	 * Column names in the local table; the query helpers pass these to ORMLite, so they must match
	 * the columnName values in the annotations.
	 */
	public static final String ID_FIELD_NAME = "Id";
	public static final String WEIGHT_FIELD_NAME = "Weight";
	public static final String BODY_FAT_FIELD_NAME = "BodyFat";
	public static final String TBW_FIELD_NAME = "TBW";
	public static final String BMI_FIELD_NAME = "BMI";
	public static final String BMI_DESCRIPTION_FIELD_NAME = "BMIDescription";
	public static final String OPTIONAL_NOTE_FIELD_NAME = "OptionalNote";
	public static final String MEASURING_TIME_FIELD_NAME = "MeasuringTime";
	public static final String USERID_FIELD_NAME = "UserId";
	public static final String MUSCLE_FIELD_NAME = "Muscle";
	public static final String BONE_FIELD_NAME = "Bone";
	public static final String STACKMOB_ID_FIELD_NAME = "StackMobId";
	public static final String MODIFIEDDATE_FIELD_NAME = "ModifiedDate";
	
	/**
	 * JSON keys used by Gson and by toHashMap; "id" is also the key deleteReadingById passes to
	 * its delete Query.
	 */
	public static final String SERIALIZED_DB_ID_FIELD_NAME = "id";
	public static final String SERIALIZED_ID_FIELD_NAME = "measurement_id";
	public static final String SERIALIZED_WEIGHT_NAME = "weight";
	public static final String SERIALIZED_FAT_NAME = "fat";
	public static final String SERIALIZED_TBW_NAME = "tbw";
	public static final String SERIALIZED_BMI_NAME = "bmi";
	public static final String SERIALIZED_BMI_DESCRIPTION_NAME = "bmi_description";
	public static final String SERIALIZED_MUSCLE_NAME = "muscle";
	public static final String SERIALIZED_BONE_NAME = "bone";
	public static final String SERIALIZED_NOTE_NAME = "note";
	public static final String SERIALIZED_MEASURING_TIME_NAME = "measuring_time";
	public static final String SERIALIZED_USER_FIELD_NAME = "ba_user";
	public static final String SERIALIZED_LAST_MODIFIED_DATE_FIELD_NAME = "last_modifield_date";
	/**
	 * Same key strings as SERIALIZED_BONE_NAME and SERIALIZED_MUSCLE_NAME; the field annotations
	 * use these two, while toHashMap uses the other pair.
	 */
	public static final String SERIALIZED_BONE_FIELD_NAME = "bone";
	public static final String SERIALIZED_MUSCLE_FIELD_NAME = "muscle";
		
	
	/**
	 * Generated by the database, so it stays 0 until the row is inserted; ORMLite writes the new
	 * id back into this field on create.
	 */
	@Expose
	@DatabaseField(columnName = ID_FIELD_NAME, generatedId = true, canBeNull = false )
	private int id;
	
	/**
	 * As a foreign field, only the user's id is stored in the UserId column, and a loaded Reading
	 * gets a User with just its id filled in; this is why toHashMap reloads the user before
	 * reading its backend id.
	 */
	@Expose
	@SerializedName(SERIALIZED_USER_FIELD_NAME)
	@DatabaseField(columnName = USERID_FIELD_NAME, canBeNull = false, foreign = true)
	private User user;
	
	@Expose
	@SerializedName(SERIALIZED_WEIGHT_NAME)
	@DatabaseField(columnName = WEIGHT_FIELD_NAME, canBeNull = true)
	private Float weight;
	
	@Expose
	@SerializedName(SERIALIZED_FAT_NAME)
	@DatabaseField(columnName = BODY_FAT_FIELD_NAME, canBeNull = true)
	private Float bodyFat;
	
	@Expose
	@SerializedName(SERIALIZED_TBW_NAME)
	@DatabaseField(columnName = TBW_FIELD_NAME, canBeNull = true)
	private Float tbw;
	
	@Expose
	@SerializedName(SERIALIZED_BMI_NAME)
	@DatabaseField(columnName = BMI_FIELD_NAME, canBeNull = true)
	private Float bmi;
	
	@Expose
	@SerializedName(SERIALIZED_BMI_DESCRIPTION_NAME)
	@DatabaseField(columnName = BMI_DESCRIPTION_FIELD_NAME, canBeNull = true)
	private String bmiDescription;
	
	@Expose
	@SerializedName(SERIALIZED_NOTE_NAME)
	@DatabaseField(columnName = OPTIONAL_NOTE_FIELD_NAME, canBeNull = true)
	private String optionalNote;
	
	/**
	 * Epoch milliseconds; the measuring-time range query compares it with Date.getTime() values.
	 */
	@Expose
	@SerializedName(SERIALIZED_MEASURING_TIME_NAME)
	@DatabaseField(columnName = MEASURING_TIME_FIELD_NAME, canBeNull = false)
	private Long measuringTime;
	
	@Expose
	@SerializedName(SERIALIZED_MUSCLE_FIELD_NAME)
	@DatabaseField(columnName = MUSCLE_FIELD_NAME, canBeNull = true)
	private Float muscle;
	
	@Expose
	@SerializedName(SERIALIZED_BONE_FIELD_NAME)
	@DatabaseField(columnName = BONE_FIELD_NAME, canBeNull = true)
	private Float bone;
	
	/**
	 * Backend id, sent as measurement_id; the column is non-null, so a reading not yet synced
	 * holds "" rather than null.
	 */
	@Expose
	@SerializedName(SERIALIZED_ID_FIELD_NAME)
	@DatabaseField(columnName = STACKMOB_ID_FIELD_NAME, canBeNull = false)
	private String stackmobId;
	
	/**
	 * Epoch milliseconds of the last change, set at construction; the modified-date queries filter
	 * on this column.
	 */
	@Expose
	@SerializedName(SERIALIZED_LAST_MODIFIED_DATE_FIELD_NAME)
	@DatabaseField(columnName = MODIFIEDDATE_FIELD_NAME, canBeNull = false)
	private Long modifiedDate;
	
	/**
	 * ORMLite builds rows through this no-argument constructor and then fills the fields by
	 * reflection.
	 */
	public Reading() {
	}

	/**
	 * Builds a new, unsaved reading: id stays 0, the BMI category text is worked out from bmi via
	 * Utils with the given context, the backend id starts empty, and modifiedDate is the current
	 * time.
	 */
	public Reading(Context context, User user, 
			float weight, float bodyFat, float tbw, float bmi, 
			float muscle, float bone, long measuringTime, 
			String optionalNote) {
		this.user = user;
		this.weight = weight;
		this.bodyFat = bodyFat;
		this.tbw = tbw;
		this.bmi = bmi;
		this.bmiDescription = Utils.getBMICategory(context, bmi);
		this.optionalNote = optionalNote;
		this.measuringTime = measuringTime;
		this.muscle = muscle;
		this.bone = bone;
		this.stackmobId = "";
		this.modifiedDate = new Date().getTime();
	}
	
	private long getTimeInLong(Date date) {
		return date.getTime();
	}
	
	@Override
	public Integer getIdentity() {
		return this.getId();
	}

	/**
	 * Single-element array naming the "Id" column as the key.
	 */
	public String[] getIdentityAttributes() {
		String[] attr = {ID_FIELD_NAME};
		return attr;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Float getWeight() {
		return weight;
	}

	public void setWeight(Float weight) {
		this.weight = weight;
	}

	public Float getBodyFat() {
		return bodyFat;
	}

	public void setBodyFat(Float bodyFat) {
		this.bodyFat = bodyFat;
	}

	public Float getTBW() {
		return tbw;
	}

	public void setTBW(Float tbw) {
		this.tbw = tbw;
	}

	public Float getBMI() {
		return bmi;
	}

	public void setBMI(Float bmi) {
		this.bmi = bmi;
	}
	
	public String getBMIDescription() {
		return bmiDescription;
	}

	public void setBMIDescription(String bmiDescription) {
		this.bmiDescription = bmiDescription;
	}
	
	public String getOptionalNote() {
		return optionalNote;
	}

	public void setOptionalNote(String optionalNote) {
		this.optionalNote = optionalNote;
	}

	public Long getMeasuringTime() {
		return measuringTime;
	}

	public void setMeasuringTime(Long measuringTime) {
		this.measuringTime = measuringTime;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Float getMuscle() {
		return muscle;
	}

	public void setMuscle(Float muscle) {
		this.muscle = muscle;
	}

	public Float getBone() {
		return bone;
	}

	public void setBone(Float bone) {
		this.bone = bone;
	}

	public String getStackMobId() {
		return stackmobId;
	}

	/**
	 * stackmobId must be non-null, since its length is read. Example: a 32-character value becomes
	 * 36 characters, with dashes inserted before original positions 8, 12, 16 and 20; any other
	 * length, including an already dashed 36-character id, is stored as given.
	 */
	public void setStackMobId(String stackmobId) {
		// A 32-character id is stored in dashed UUID form (8-4-4-4-12)
		if(stackmobId.length() == 32) {
			this.stackmobId = stackmobId.substring(0, 8) + "-"
					+ stackmobId.substring(8, 12) + "-"
					+ stackmobId.substring(12, 16) + "-"
					+ stackmobId.substring(16, 20) + "-"
					+ stackmobId.substring(20);
		}
		else {
			this.stackmobId = stackmobId;
		}
		
	}
	
	public Long getModifiedDate() {
		return modifiedDate;
	}

	public void setModifiedDate(Long modifiedDate) {
		this.modifiedDate = modifiedDate;
	}

	@Override
	public String getIdentityAttribute() {
		return ID_FIELD_NAME;
	}
	

	/**
	 * Unlike the DAO queries below, this filters through the datastore Query, using the nested
	 * path "ba_user/ba_db_user_id" on the JSON user key instead of the UserId column.
	 */
	public static List<Reading> getReadingWithUser(ConnectionSource source, int uid) throws SQLException
	{
		return Reading.find(source, Reading.class, new Query().fieldIsEqualTo(SERIALIZED_USER_FIELD_NAME + "/ba_db_user_id", uid));
	}
	
	/**
	 * Uses no instance state. ORMLite's between is inclusive at both ends (times taken as
	 * Date.getTime()), and the rows come back in no set order.
	 */
	public List<Reading> getReadingWithUser(ConnectionSource source, int uid, Date begin, Date end) throws SQLException {
		Dao<Reading, Identity> readingDao = DaoManager.createDao(source, Reading.class);
		List<Reading> readings = readingDao.queryBuilder().where().eq(USERID_FIELD_NAME, uid).and().between(MODIFIEDDATE_FIELD_NAME, begin.getTime(), end.getTime()).query();
		return readings;
	}
	
	/**
	 * Same user and inclusive modified-date filter, sorted oldest change first.
	 */
	public static List<Reading> getReadingWithUserWithinModifiedDate(int uid, Date begin, Date end, ConnectionSource connectionSource) throws SQLException {
		Dao<Reading, Identity> readingDao = DaoManager.createDao(connectionSource, Reading.class);
		List<Reading> readings = readingDao.queryBuilder().orderBy(MODIFIEDDATE_FIELD_NAME, true).where().eq(USERID_FIELD_NAME, uid).and().between(MODIFIEDDATE_FIELD_NAME, begin.getTime(), end.getTime()).query();
		
		return readings;
		
	}
	
	/**
	 * Filters and sorts ascending by measuringTime instead of modifiedDate.
	 */
	public static List<Reading> getReadingWithUserWithinMeasureingTime(int uid, Date begin, Date end, ConnectionSource connectionSource) throws SQLException {
		Dao<Reading, Identity> readingDao = DaoManager.createDao(connectionSource, Reading.class);
		List<Reading> readings = readingDao.queryBuilder().orderBy(MEASURING_TIME_FIELD_NAME, true).where().eq(USERID_FIELD_NAME, uid).and().between(MEASURING_TIME_FIELD_NAME, begin.getTime(), end.getTime()).query();
	
		return readings;
	}

	
	public static void deleteReadingById(final Context context, final int reading_id, final ConnectionSource connectionSource) throws SQLException {
		
		// The row is read before it is deleted, so its backend id is still available; a missing
		// row gives null here and the next line then fails.
		Reading reading = Reading.find(connectionSource, Reading.class, reading_id);
		final String stackmobId = reading.getStackMobId();
		
		Reading.delete(connectionSource, Reading.class, new Query().fieldIsEqualTo(SERIALIZED_DB_ID_FIELD_NAME, reading_id));
		
		// The remote delete happens only when online and the reading has a backend id; a reading
		// never synced falls to the else branch and is only logged. The local row is already gone
		// whatever the remote outcome.
		if(DataSyncManager.isOnlineMode(context) && stackmobId != null && stackmobId.length() != 0) {

			final RestStore restStore = DataStoreHelper.getInstance(context).getRestStore();
			
			restStore.deleteElement(stackmobId, "measurements", new StoreCallback() {
				
				@Override
				public void success(DataElement arg0, String arg1) {

					try {
						// Finds the login account by the device account email, then refreshes
						// versioning for it; SQL errors are only printed.
						String email = Utils.getAccountEmail(context);
						LoginAccount loginAccount = LoginAccount.getAccountWithEmail(connectionSource, email);
						DataSyncManager.updateVersioningWithStackMob(context, connectionSource, loginAccount);
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
				
				@Override
				public void failure(DatastoreException arg0, String arg1) {
					
					// A 501 response means the delete is not supported remotely; nothing to queue
					if(!arg0.getMessage().equals("Not Implemented (501) - Not Implemented")) {
						// Any failure other than a 501 is queued as a DELETE of the local reading
						// id with its backend id, so it can be retried later.
						OfflineLog log = new OfflineLog(OfflineLog.Action.DELETE, "Reading", reading_id, new Date(), stackmobId);
						
						try {
							log.addOfflineLog(connectionSource);
						} catch (SQLException e) {
							e.printStackTrace();
						}
						
					}
					
				}
			});
			
		}
		else {
			// Offline: the DELETE is queued with the local id, and the backend id is attached only
			// when it is non-empty.
			OfflineLog log = new OfflineLog(OfflineLog.Action.DELETE, "Reading", reading_id, new Date());
			
			if(stackmobId != null && !stackmobId.equals("")) {
				log.setStackmobId(stackmobId);
			}
			log.addOfflineLog(connectionSource);
			
		}
		
	}

	/**
	 * field and orderField are column names such as USERID_FIELD_NAME; the match is equality
	 * against fieldValue, sorted by orderField.
	 */
	public static List<Reading> getReadingByFieldAndOrder(ConnectionSource source, String field, String fieldValue, String orderField, boolean isAscending) throws SQLException{

		Dao<Reading, Identity> readingDao = DaoManager.createDao(source, Reading.class);
		List<Reading> readings = readingDao.queryBuilder().orderBy(orderField, isAscending).where().eq(field, fieldValue).query();
		return readings;
	}
	
	public static Reading getReadingById(ConnectionSource source, int id) throws SQLException {		
		return Reading.find(source, Reading.class, id);
	}
	
	
	/**
	 * The local row is updated first and stays changed even if the remote update fails; the
	 * failure is then queued as an UPDATE in OfflineLog.
	 */
	public static void updateReading(final Context context, final ConnectionSource connectionSource, final Reading reading) throws SQLException {
		final String stackmobId = reading.getStackMobId();
		
		Dao<Reading, Integer> readingDao = DaoManager.createDao(connectionSource, Reading.class);
		readingDao.update(reading);
		
		//update backend
		if(DataSyncManager.isOnlineMode(context)) {
			
			// If the reading has no backend id yet, toHashMap puts a fresh random UUID under
			// measurement_id, and that UUID becomes the element key of the update.
			ObjectElement obj = toHashMap(reading, connectionSource);
			final RestStore store = DataStoreHelper.getInstance(context).getRestStore();
			
			// The update is keyed by measurement_id; a 32-character value is turned into dashed
			// form, as in setStackMobId.
			String mid = obj.get(Reading.SERIALIZED_ID_FIELD_NAME).valueAsString();
			if(mid.length() == 32) {
				mid = mid.substring(0, 8) + "-"
						+ mid.substring(8, 12) + "-"
						+ mid.substring(12, 16) + "-"
						+ mid.substring(16, 20) + "-"
						+ mid.substring(20);
			}
			
			store.updateElement(mid, obj, "measurements", new StoreCallback() {
				
				@Override
				public void success(DataElement obj, String arg1) {
					
					try {
						// Takes the first LoginAccount row from an unfiltered query, unlike
						// deleteReadingById, which looks the account up by email; this needs at
						// least one row, and only SQLException is caught.
						LoginAccount loginAccount = Model.find(connectionSource, LoginAccount.class, new Query()).get(0);
						DataSyncManager.updateVersioningWithStackMob(context, connectionSource, loginAccount);
					} catch (SQLException e) {
						e.printStackTrace();
					}
					
				}
				
				@Override
				public void failure(DatastoreException arg0, String arg1) {
					
					// The queued UPDATE carries the local id and, if it is non-empty, the backend
					// id captured before the remote call.
					OfflineLog log = new OfflineLog(OfflineLog.Action.UPDATE, "Reading", reading.getId(), new Date());
					
					if(stackmobId != null && !stackmobId.equals("")) {
						log.setStackmobId(stackmobId);
					}
					
					try {
						log.addOfflineLog(connectionSource);
					} catch (SQLException e) {
						e.printStackTrace();
					}
					
				}
			});
		}
		else{
			OfflineLog log = new OfflineLog(OfflineLog.Action.UPDATE, "Reading", reading.getId(), new Date());
			
			if(stackmobId != null && !stackmobId.equals("")) {
				log.setStackmobId(stackmobId);
			}
			
			log.addOfflineLog(connectionSource);
		}
	}
	
	/**
	 * Writes the row locally only: there is no remote call and no OfflineLog entry.
	 */
	public static void updateReadingWithLocal(ConnectionSource connectionSource, Reading reading) throws SQLException {

		Dao<Reading, Integer> readingDao = DaoManager.createDao(connectionSource, Reading.class);
		readingDao.update(reading);

	}
	
	public static void addReading(final Context context, final ConnectionSource connectionSource, final Reading reading) throws SQLException{
		// Captured before any remote call; for a newly built reading this is "", so a queued ADD
		// carries no backend id.
		final String stackmobId = reading.getStackMobId();
		
		Dao<Reading, Identity> readingDao = DaoManager.createDao(connectionSource, Reading.class);
		// For a new reading (id 0) this inserts the row and fills in the generated id, which the
		// OfflineLog entries below rely on.
		readingDao.createOrUpdate(reading);
		
		//update backend
		
		if(DataSyncManager.isOnlineMode(context)) {
			
			// With no backend id yet, toHashMap supplies a new random UUID as measurement_id for
			// the create.
			ObjectElement obj = toHashMap(reading, connectionSource);

			final RestStore store = DataStoreHelper.getInstance(context).getRestStore();
			
			store.createElement(obj, "measurements", new StoreCallback() {
				
				@Override
				public void success(DataElement obj, String arg1) {
					
					final String SERIALIZED_ID_FIELD_NAME = "measurement_id";
					DataElement id = obj.asObjectElement().get(SERIALIZED_ID_FIELD_NAME);
					// Store the id assigned by the backend locally
					if(id != null && id.isPrimitive()) {
						// The backend id is put through setStackMobId (dashing a 32-character
						// value) and saved with update(), so later updates and deletes can reach
						// the remote record.
						reading.setStackMobId(id.asPrimitiveElement().valueAsString());
						
						try {
							reading.update();
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
					
					try {
						// Unlike the update path, this catches every Exception, including an empty
						// LoginAccount list.
						LoginAccount loginAccount = Model.find(connectionSource, LoginAccount.class, new Query()).get(0);
						DataSyncManager.updateVersioningWithStackMob(context, connectionSource, loginAccount);
					}catch(Exception e) {
						e.printStackTrace();
					}
					
				}
				
				@Override
				public void failure(DatastoreException arg0, String arg1) {
					
					// The local row already exists, so the failure is queued as an ADD against its
					// generated id.
					OfflineLog log = new OfflineLog(OfflineLog.Action.ADD, "Reading", reading.getId(), new Date());
					
					if(stackmobId != null && !stackmobId.equals("")) {
						log.setStackmobId(stackmobId);
					}					
					
					try {
						log.addOfflineLog(connectionSource);
					} catch (SQLException e) {
						e.printStackTrace();
					}
					
				}
			});
		}
		else{

			OfflineLog log = new OfflineLog(OfflineLog.Action.ADD, "Reading", reading.getId(), new Date());
			if(stackmobId != null && !stackmobId.equals("")) {
				log.setStackmobId(stackmobId);
			}
			log.addOfflineLog(connectionSource);
		}		
	}
	
	/**
	 * Works on a raw DataElement and writes no Reading row. The caller's callback is handed only
	 * to the offline-log write, so it fires after a remote failure or in offline mode, and never
	 * after a remote success.
	 */
	public static void addReading(final Context context, DataElement element, final StoreCallback callback) {
		final SqliteStore store = DataStoreHelper.getInstance(context).getSqliteStore();
		final RestStore restStore = DataStoreHelper.getInstance(context).getRestStore();
		
		// The log entry has object_id 0, since there is no local row to point to.
		final JsonObjectElement offlineLog = new JsonObjectElement();
		offlineLog.set("object_id", 0);
		offlineLog.set("action", OfflineLog.Action.ADD.getValue());
		offlineLog.set("table_name", "Reading");
		
		if(DataSyncManager.isOnlineMode(context)) {
			restStore.createElement(element, "measurements", new StoreCallback() {
				
				@Override
				public void success(DataElement arg0, String arg1) {
				}
				
				@Override
				public void failure(DatastoreException arg0, String arg1) {
					store.createElement(offlineLog, BASqliteStoreHelper.SCHEMA_OFFLINE_LOG, callback);
				}
			});
		}
		else {
			store.createElement(offlineLog, BASqliteStoreHelper.SCHEMA_OFFLINE_LOG, callback);
		}
		
	}
	
	/**
	 * Only non-null fields are written, so missing values are left out rather than sent as null;
	 * modifiedDate and the local id are never included. measurement_id is always set: the stored
	 * backend id (dashed if it has 32 characters), or else a new random UUID in the standard
	 * 36-character dashed form. Two calls on an unsynced reading therefore give different ids.
	 */
	public static ObjectElement toHashMap(Reading reading, ConnectionSource connectionSource) throws SQLException {
		
		final JsonObjectElement obj = new JsonObjectElement();

		if (reading.getBMI() != null ) {
			obj.set(Reading.SERIALIZED_BMI_NAME, reading.getBMI());
		}
		
		if(reading.getBMIDescription() != null) {
			obj.set(Reading.SERIALIZED_BMI_DESCRIPTION_NAME, reading.getBMIDescription());
		}
		
		if(reading.getBone() != null) {
			obj.set(Reading.SERIALIZED_BONE_NAME, reading.getBone());
		}

		if (reading.getBodyFat() != null) {
			obj.set(Reading.SERIALIZED_FAT_NAME, reading.getBodyFat());
		}

		if (reading.getStackMobId() != null && reading.getStackMobId().length() > 0) {
			String reading_uid = reading.getStackMobId();
			
			if (reading_uid.length() == 32) {
				reading_uid = reading_uid.substring(0, 8) + "-"
						+ reading_uid.substring(8, 12) + "-"
						+ reading_uid.substring(12, 16) + "-"
						+ reading_uid.substring(16, 20) + "-"
						+ reading_uid.substring(20);
			}
			obj.set(Reading.SERIALIZED_ID_FIELD_NAME, reading_uid);
		} else {
			obj.set(Reading.SERIALIZED_ID_FIELD_NAME, UUID.randomUUID().toString());
		}

		if (reading.getMeasuringTime() != null) {
			obj.set(Reading.SERIALIZED_MEASURING_TIME_NAME, reading.getMeasuringTime());
		}

		if (reading.getMuscle() != null) {
			obj.set(Reading.SERIALIZED_MUSCLE_NAME, reading.getMuscle());
		}

		if (reading.getOptionalNote() != null) {
			obj.set(Reading.SERIALIZED_NOTE_NAME, reading.getOptionalNote());
		}

		if (reading.getTBW() != null) {
			obj.set(Reading.SERIALIZED_TBW_NAME, reading.getTBW());
		}

		if (reading.getWeight() != null) {
			obj.set(Reading.SERIALIZED_WEIGHT_NAME, reading.getWeight());
		}

		// reading.getUser() must be non-null. The user is reloaded by id because the foreign field
		// holds only the id; the ba_user key is left out when that user has no backend id.
		User user = User.getUserWithId(connectionSource, reading.getUser().getId());
		if (user.getStackMobId() != null && user.getStackMobId().length() != 0) {
			String user_uid = user.getStackMobId();
			
			if (user_uid.length() == 32) {
				user_uid = user_uid.substring(0, 8) + "-"
						+ user_uid.substring(8, 12) + "-"
						+ user_uid.substring(12, 16) + "-"
						+ user_uid.substring(16, 20) + "-"
						+ user_uid.substring(20);
			}

			obj.set(Reading.SERIALIZED_USER_FIELD_NAME, user_uid);
		}
		
		return obj;
	}
	

}
