/*
 * Maps a user profile row of the User table through ORMLite annotations and Gson names, and keeps
 * it in step with a remote store. addUser, updateUser and deleteUserById first change the local
 * SQLite row. When DataSyncManager reports online mode, they then send the change through the
 * RestStore collection ba_users. Offline mode, or a failed remote call, instead queues an
 * OfflineLog entry with the action, the table name User and the local id. A successful remote call
 * reloads the owning account and passes it to DataSyncManager.updateVersioningWithStackMob.
 * Reading queries fill one per-instance list, cachedReadings, which the cached getters reuse until
 * a loading method replaces it.
 */
package com.veldenia.Object;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.veldenia.Controller.DataSyncManager;
import com.veldenia.common.AppData;
import com.veldenia.common.Utils;
import com.veldenia.db.DataStoreHelper;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;
import com.cydenex.datastore.DataElement;
import com.cydenex.datastore.ObjectElement;
import com.cydenex.datastore.callback.StoreCallback;
import com.cydenex.datastore.exception.DatastoreException;
import com.cydenex.datastore.rest.JsonObjectElement;
import com.cydenex.datastore.rest.RestStore;
import com.cydenex.datastore.schema.BlobDatabaseField;
import com.cydenex.datastore.schema.Identity;
import com.cydenex.datastore.schema.Model;
import com.cydenex.datastore.schema.Query;
import com.cydenex.datastore.serialization.ModelSerializationPolicy;
import com.cydenex.datastore.serialization.ModelSerializationStrategy;
import com.cydenex.datastore.sqlite.OrmObjectElement;
import com.cydenex.datastore.sqlite.SqliteStore;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.restlet.representation.Representation;

/**
 * The entity lives in the User table, and the queries in this class name its columns by literal
 * strings such as Id and AccountId. Renaming a columnName annotation therefore also means changing
 * those strings and the matching *_FIELD_NAME constants.
 */
@DatabaseTable(tableName = "User")
public class User extends Model<User, Integer> implements Identity<Integer>{

    /**
     * Loads readings only while nothing is cached. Once cachedReadings is set by any loader,
     * including the time-sorted ones, that list comes back as is, so its order depends on
     * whichever loader filled it last.
     */
    public List<Reading> getCachedReadings(Context context) throws SQLException {
        if (cachedReadings == null) {
            getReadings(context);
        }

        return cachedReadings;
    }

    /**
     * Same lazy pattern as getCachedReadings, but an empty cache is filled with the
     * MeasuringTime-ordered query. If getReadings has already filled the cache, its list is
     * returned instead.
     */
    public List<Reading> getMeasuringTimeSortedCachedReadings(Context context) throws SQLException {
        if (cachedReadings == null) {
            getMeasuringTimeSortedReadings(context);
        }

        return cachedReadings;
    }

    /**
     * Queries the database on every call and overwrites cachedReadings, so calling it refreshes
     * the cache after readings change. The connection source comes from the SqliteStore that
     * DataStoreHelper.getInstance returns for this context.
     */
    public List<Reading> getReadings(Context context) throws SQLException {
        DataStoreHelper helper = DataStoreHelper.getInstance(context);
        SqliteStore store = helper.getSqliteStore();
        cachedReadings =  Reading.getReadingWithUser(store.getHelper().getConnectionSource(), this.getId());
        return cachedReadings;
    }

    /**
     * Selects readings whose UserId column equals this user's id, passed as a string, ordered by
     * MeasuringTime through Reading.getReadingByFieldAndOrder, and replaces the cache with the
     * result. Each series getter without a date range calls this, so each of those calls also
     * resets cachedReadings.
     */
    public List<Reading> getMeasuringTimeSortedReadings(Context context) throws SQLException {
        DataStoreHelper helper = DataStoreHelper.getInstance(context);
        SqliteStore store = helper.getSqliteStore();
        cachedReadings =  Reading.getReadingByFieldAndOrder(store.getHelper().getConnectionSource(), "UserId", String.valueOf(this.getId()), "MeasuringTime", true);
        return cachedReadings;
    }


    /**
     * Shared by all reading loaders. Null means not loaded yet, which is what the cached getters
     * test. It has no DatabaseField annotation, so it is never persisted.
     */
    private List<Reading> cachedReadings;

    /**
     * Creates a DAO on each call and returns the account's users ordered by the Id column
     * ascending. An account with no users gives an empty list. The unchecked suppression covers
     * the raw Identity key type given to the DAO.
     */
    @SuppressWarnings("unchecked")
    public static List<User> getUsersWithAccountId(ConnectionSource connectonSource, Integer accountId) throws SQLException {
        Dao<User, Identity> userDao = DaoManager.createDao(connectonSource, User.class);
        QueryBuilder<User, Identity> queryBuilder = userDao.queryBuilder().orderBy("Id", true);
        // ACCOUNT_FIELD_NAME is the foreign column AccountId, so the Integer is compared with the
        // stored account id rather than with a LoginAccount object.
        queryBuilder.where().eq(ACCOUNT_FIELD_NAME, accountId);
        List<User> users = queryBuilder.query();
        return users;
    }


    public static User getUserWithId(ConnectionSource connectionSource, int id) throws SQLException {
        return Model.find(connectionSource, User.class, id);
    }

    /**
     * Local generated primary key, stored in column Id and serialized as ba_db_user_id. It stays 0
     * on a new instance until the DAO creates the row, which is why the addUser methods build
     * their OfflineLog entries only after createOrUpdate.
     */
    @Expose
    @SerializedName( "ba_db_user_id" )
    @DatabaseField(generatedId = true, canBeNull = false, columnName = "Id")
    private int id;

    @Expose
    @SerializedName( "profile_pic" )
    @DatabaseField(columnName = "Picture")
    @BlobDatabaseField
    private String picture;

    @Expose
    @SerializedName( "first_name" )
    @DatabaseField(columnName = "FirstName")
    private String firstName;

    @Expose
    @SerializedName( "last_name" )
    @DatabaseField(columnName = "LastName")
    private String lastName;

    @Expose
    @SerializedName( "gender" )
    @DatabaseField(columnName = "Gender")
    private String gender;

    @Expose
    @SerializedName( "birthday" )
    @DatabaseField(columnName = "Birthday")
    private Long birthday;

    @Expose
    @SerializedName( "height" )
    @DatabaseField(columnName = "Height")
    private Float height;

    @Expose
    @SerializedName( "target_weight" )
    @DatabaseField(columnName = "TargetWeight")
    private Float targetWeight;

    @Expose
    @SerializedName( "target_date" )
    @DatabaseField(columnName = "TargetDate")
    private Long targetDate;

    /**
     * Stored as the text ON or OFF by the constructor and setUserData, and turned back into a
     * Boolean by getAthlete.
     */
    @Expose
    @SerializedName( "athlete_mode" )
    @DatabaseField(columnName = "AthleteMode")
    private String athleteMode;

    /**
     * Remote element id, kept in column StackMobId but sent under ba_user_id. When it is null or
     * empty, the converters put a fresh random UUID in its place. setStackMobId adds dashes to
     * 32-character values.
     */
    @Expose
    @SerializedName( "ba_user_id" )
    @DatabaseField(columnName = "StackMobId")
    private String stackMobId;

    /**
     * Set to the creation time in milliseconds by the full constructor; otherwise only
     * setModifiedDate changes it here.
     */
    @Expose
    @SerializedName( "last_modifield_date" )
    @DatabaseField(columnName = "ModifiedDate")
    private Long modifiedDate;

    /**
     * Required owning account (canBeNull is false). The sync callbacks reload it by id, so a user
     * needs an account before an online add, update or delete reaches the remote path.
     */
    @Expose
    @SerializedName( "ba_account" )
    @DatabaseField(canBeNull = false, foreign = true, columnName = "AccountId")
    private LoginAccount account;

    /**
     * Lazy collection of this user's readings (eager is false). The query methods in this class do
     * not use it; they go through the Reading helpers instead.
     */
    @Expose
    @SerializedName( "measurements" )
    @ForeignCollectionField(eager = false)
    private ForeignCollection<Reading> readings;

    /**
     * No-argument constructor that ORMLite needs to build objects from table rows. Every field is
     * left null or zero, including athleteMode and stackMobId.
     */
    public User(){
    }

    //Constructor
    public User(LoginAccount account, String pic, String name, String surName,
                String gender,Long birthDay,Float height,Float tarWeight,
                Long tarDate,Boolean athleteMode){

        // The account goes through its setter while the other fields are assigned directly.
        // stackMobId starts empty, so the first sync generates an id in the converters.
        this.setAccount(account);
        this.picture = pic;
        this.firstName = name;
        this.lastName = surName;
        this.gender=gender;
        this.birthday=birthDay;
        this.height=height;

        this.targetWeight = tarWeight;
        this.targetDate = tarDate;
        // athleteMode must not be null, because the if unboxes it; true stores ON and false stores
        // OFF.
        if ( athleteMode )
            this.athleteMode = "ON";
        else
            this.athleteMode = "OFF";
        this.stackMobId = "";
        // Creation time in milliseconds since the epoch, taken from the device clock.
        this.modifiedDate = new Date().getTime();
    }

    /**
     * The identity is the generated local id, not the remote stackMobId.
     */
    @Override
    public Integer getIdentity() {
        return getId();
    }

    /**
     * Reports the Id column, the same value getIdentityAttribute returns, as the single identity
     * attribute.
     */
    public String[] getIdentityAttributes() {
        String[] idAttrs = {ID_FIELD_NAME };
        return idAttrs;
    }

    @Override
    public String getIdentityAttribute() {
        return ID_FIELD_NAME;
    }

    /**
     * Reads the row first so its stackMobId is still known after the delete, then deletes the row.
     * The user must exist, since getStackMobId is called on what Model.find returns.
     */
    public static void deleteUserById(final Context context, int userId, final ConnectionSource connectionSource) throws SQLException {
        final User user = Model.find(connectionSource, User.class, userId);
        final String stackmobId = user.getStackMobId();
        // The delete query matches on SERIALIZED_DB_ID_FIELD_NAME, the Gson name of the local id,
        // so only this user's row is removed.
        Model.delete(connectionSource, User.class, new Query().fieldIsEqualTo(SERIALIZED_DB_ID_FIELD_NAME, userId));
        // Uses the offline log when offline or when there is no remote id to address. Example:
        // online with stackmobId empty, the DELETE entry holds only the action, the table User,
        // userId and the time, with no stack id attached.
        if (!DataSyncManager.isOnlineMode(context) || stackmobId == null || stackmobId.length() == 0) {
            OfflineLog log = new OfflineLog(OfflineLog.Action.DELETE, "User", userId, new Date());
            if (stackmobId != null && !stackmobId.equals("")) {
                log.setStackmobId(stackmobId);
            }
            log.addOfflineLog(connectionSource);
        } else {

            // The remote delete completes through the callback. The local row is already gone by
            // then, so both callbacks rely only on the captured user object and ids.
            DataStoreHelper helper = DataStoreHelper.getInstance(context);
            RestStore store = helper.getRestStore();
            // Addresses the remote element in ba_users by the saved stackMobId exactly as stored.
            // Unlike the update paths, no dashes are added here.
            store.deleteElement(stackmobId, "ba_users", new StoreCallback() {
                @Override
                public void success(DataElement arg0, String arg1) {
                    try {
                        // Reloads the account from the database by id, then refreshes its
                        // versioning after the remote change. A SQLException is printed and
                        // swallowed, so the caller never sees it.
                        LoginAccount account = LoginAccount.getAccountWithId(connectionSource, user.getAccount().getId());
                        DataSyncManager.updateVersioningWithStackMob(context, connectionSource, account);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void failure(DatastoreException arg0, String arg1) {
                    // The remote deletion failed. The deletion is queued for a later retry, with
                    // the stack id that addresses the remote element.
                    final OfflineLog offlineLog = new OfflineLog(OfflineLog.Action.DELETE, "User", user.getId(), new Date(), stackmobId);
                    try {
                        offlineLog.addOfflineLog(connectionSource);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

    }

    public static void updateUser(final Context context, final ConnectionSource connectionSource, final User user) throws SQLException {
        // Captured before the DAO update so that the callbacks and the offline branch use the id
        // the caller's object held.
        final String stackmobId = user.getStackMobId();
        Dao<User, Integer> user_dao = DaoManager.createDao(connectionSource, User.class);
        user_dao.update(user);

        if (DataSyncManager.isOnlineMode(context)) {
            ObjectElement data = User.toHashMap(context, user, connectionSource);
            DataStoreHelper helper = DataStoreHelper.getInstance(context);
            RestStore store = helper.getRestStore();
            // The target id is read back from the element. When stackMobId is empty, this is the
            // random UUID toHashMap just generated. Example: a 32-character
            // 0123456789abcdef0123456789abcdef becomes 01234567-89ab-cdef-0123-456789abcdef in the
            // 8-4-4-4-12 layout; ids of any other length are sent unchanged.
            String stackmobIdFormatted = data.get(User.SERIALIZED_ID_FIELD_NAME).valueAsString();
            if (stackmobIdFormatted.length() == 32) {
                stackmobIdFormatted = stackmobIdFormatted.substring(0, 8) + "-"
                + stackmobIdFormatted.substring(8, 12) + "-"
                + stackmobIdFormatted.substring(12, 16) + "-"
                	+ stackmobIdFormatted.substring(16, 20) + "-"
                + stackmobIdFormatted.substring(20);
            }
            // Every remote call in this class targets the ba_users collection.
            store.updateElement(stackmobIdFormatted, data, "ba_users", new StoreCallback() {
                @Override
                public void success(DataElement arg0, String arg1) {
                    try {
                        LoginAccount account = LoginAccount.getAccountWithId(connectionSource, user.getAccount().getId());
                        DataSyncManager.updateVersioningWithStackMob(context, connectionSource, account);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void failure(DatastoreException arg0, String arg1) {
                    // A failed remote update is queued as UPDATE, with the captured stack id
                    // attached only when it is non-empty.
                    final OfflineLog offlineLog = new OfflineLog(OfflineLog.Action.UPDATE, "User", user.getId(), new Date());
                    if (stackmobId != null && !stackmobId.equals("")) {
                        offlineLog.setStackmobId(stackmobId);
                    }
                    try {
                        offlineLog.addOfflineLog(connectionSource);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            // Offline, the update is queued as UPDATE and carries the stack id when one exists,
            // the same way as the failure callback.
            OfflineLog log = new OfflineLog(OfflineLog.Action.UPDATE, "User", user.getId(), new Date());
            if (stackmobId != null && !stackmobId.equals("")) {
                log.setStackmobId(stackmobId);
            }
            log.addOfflineLog(connectionSource);
        }

    }

    /**
     * Same flow as the three-argument updateUser, but the element comes from toJsonObjectElement.
     * That converter attaches an existing picture file, including a bare name under
     * APP_PHOTO_FOLDER, and has already dashed a 32-character stackMobId.
     */
    public static void updateUser(final Context context, final ConnectionSource connectionSource, final User user,  Bitmap profilePic) throws SQLException {
        final String stackmobId = user.getStackMobId();
        Dao<User, Integer> user_dao = DaoManager.createDao(connectionSource, User.class);
        user_dao.update(user);

        if (DataSyncManager.isOnlineMode(context)) {
            JsonObjectElement data = User.toJsonObjectElement(context, user, connectionSource);
            DataStoreHelper helper = DataStoreHelper.getInstance(context);
            RestStore store = helper.getRestStore();
            // Re-reads the id from the element. A 32-character id gets the 8-4-4-4-12 dash layout;
            // other lengths pass through unchanged.
            String stackmobIdFormatted = data.get(User.SERIALIZED_ID_FIELD_NAME).valueAsString();
            if (stackmobIdFormatted.length() == 32)
                stackmobIdFormatted = stackmobIdFormatted.substring(0, 8) + "-"
                + stackmobIdFormatted.substring(8, 12) + "-"
                + stackmobIdFormatted.substring(12, 16) + "-"
                + stackmobIdFormatted.substring(16, 20) + "-"
                + stackmobIdFormatted.substring(20);
            store.updateElement(stackmobIdFormatted, data, "ba_users", new StoreCallback() {
                @Override
                public void success(DataElement arg0, String arg1) {
                    try {
                        LoginAccount account = LoginAccount.getAccountWithId(connectionSource, user.getAccount().getId());
                        DataSyncManager.updateVersioningWithStackMob(context, connectionSource, account);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void failure(DatastoreException arg0, String arg1) {
                    final OfflineLog offlineLog = new OfflineLog(OfflineLog.Action.UPDATE, "User", user.getId(), new Date());
                    if (stackmobId != null && !stackmobId.equals("")) {
                        offlineLog.setStackmobId(stackmobId);
                    }
                    try {
                        offlineLog.addOfflineLog(connectionSource);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            OfflineLog log = new OfflineLog(OfflineLog.Action.UPDATE, "User", user.getId(), new Date());
            if (stackmobId != null && !stackmobId.equals("")) {
                log.setStackmobId(stackmobId);
            }
            log.addOfflineLog(connectionSource);
        }

    }
    
    /**
     * Local-only update: it makes no remote call and writes no OfflineLog entry, so a change saved
     * here is not queued for sync.
     */
    public static void updateUserWithLocal(final ConnectionSource connectionSource, final User user) throws SQLException {
        Dao<User, Integer> user_dao = DaoManager.createDao(connectionSource, User.class);
        user_dao.update(user);

    }

    /**
     * createOrUpdate inserts the row, assigning the generated id, or updates it if that id already
     * exists. The user is then created remotely when online; otherwise an ADD entry is logged.
     */
    public static void addUser(final Context context, final ConnectionSource connectionSource, final User user) throws SQLException {
        final String stackmobId = user.getStackMobId();
        Dao<User, Identity> user_dao = DaoManager.createDao(connectionSource, User.class);
        user_dao.createOrUpdate(user);

        if (DataSyncManager.isOnlineMode(context)) {
            // For a new user, stackMobId is empty, so the element carries a freshly generated
            // random UUID as ba_user_id.
            ObjectElement data = User.toHashMap(context, user, connectionSource);
            DataStoreHelper helper = DataStoreHelper.getInstance(context);
            RestStore store = helper.getRestStore();

            store.createElement(data, "ba_users", new StoreCallback() {
                @Override
                public void success(DataElement arg0, String arg1) {
                    // Takes the ba_user_id from the store's response and keeps it through
                    // setStackMobId, which dashes 32-character values, then calls update so later
                    // updates and deletes can address the remote element. A missing or
                    // non-primitive value leaves stackMobId unchanged.
                    DataElement element = arg0.asObjectElement().get(SERIALIZED_ID_FIELD_NAME);
                    if (element != null && element.isPrimitive()) {
                        try {
                            user.setStackMobId(element.asPrimitiveElement().valueAsString());
							user.update();
						} catch (SQLException e) {
							e.printStackTrace();
						}
                    }

                    // Versioning is refreshed whether or not an id came back.
                    try {
                        LoginAccount account = LoginAccount.getAccountWithId(connectionSource, user.getAccount().getId());
                        DataSyncManager.updateVersioningWithStackMob(context, connectionSource, account);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void failure(DatastoreException arg0, String arg1) {
                    // On failure, this path queues an ADD entry with the local id only; no stack
                    // id is set.
                    final OfflineLog offlineLog = new OfflineLog(OfflineLog.Action.ADD, "User", user.getId(), new Date());
                    try {
                        offlineLog.addOfflineLog(connectionSource);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            // Offline, the ADD entry carries the stack id only when the user already had a
            // non-empty one.
            OfflineLog log = new OfflineLog(OfflineLog.Action.ADD, "User", user.getId(), new Date());
            if (stackmobId != null && !stackmobId.equals(""))
                log.setStackmobId(stackmobId);
            log.addOfflineLog(connectionSource);
        }

    }

    public static void addUser(final Context context, final ConnectionSource connectionSource, final User user, Bitmap profilePic) throws SQLException {
        final String stackmobId = user.getStackMobId();
        Dao<User, Identity> user_dao = DaoManager.createDao(connectionSource, User.class);
        user_dao.createOrUpdate(user);

        if (DataSyncManager.isOnlineMode(context)) {
            JsonObjectElement data = User.toJsonObjectElement(context, user, connectionSource);

            // Renders the element through its Restlet Representation into a string only to write
            // it to the log under tag User. An IOException here is printed and the create still
            // goes ahead.
            StringWriter requestBody = new StringWriter();
            Representation rep = data.toRepresentation();
            try {
                rep.write(requestBody);
                Log.e("User", requestBody.toString());
            } catch (IOException e) {
                e.printStackTrace();
            }

            DataStoreHelper helper = DataStoreHelper.getInstance(context);
            RestStore store = helper.getRestStore();
            store.createElement(data, "ba_users", new StoreCallback() {
                @Override
                public void success(DataElement arg0, String arg1) {
                    DataElement element = arg0.asObjectElement().get(SERIALIZED_ID_FIELD_NAME);
                    if (element != null && element.isPrimitive()) {
                        try {
                            user.setStackMobId(element.asPrimitiveElement().valueAsString());
                            user.update();
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                    // Runs even when no id was returned, the same as in the other addUser.
                    try {
                        LoginAccount account = LoginAccount.getAccountWithId(connectionSource, user.getAccount().getId());
                        DataSyncManager.updateVersioningWithStackMob(context, connectionSource, account);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void failure(DatastoreException arg0, String arg1) {
                    // On a failed create, an ADD entry is queued here, carrying any existing
                    // stack id.
                    final OfflineLog offlineLog = new OfflineLog(OfflineLog.Action.ADD, "User", user.getId(), new Date());
                    if (stackmobId != null && !stackmobId.equals(""))
                        offlineLog.setStackmobId(stackmobId);
                    try {
                        offlineLog.addOfflineLog(connectionSource);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            OfflineLog log = new OfflineLog(OfflineLog.Action.ADD, "User", user.getId(), new Date());
            if (stackmobId != null && !stackmobId.equals("")) {
                log.setStackmobId(stackmobId);
            }
            log.addOfflineLog(connectionSource);
        }

    }
    //Get
    public int getId() {
        return this.id;
    }

    public void setId( int id ) {
        this.id = id;
    }

    /**
     * Replaces the profile fields in memory only. Nothing is saved until a DAO update or an
     * updateUser call, and account, stackMobId and modifiedDate keep their values. athloteMode
     * must not be null, as in the constructor.
     */
    public void setUserData(String pic,String name,String surname,String gender,
                        Long birthday,Float height,Float targetWeight,Long targetDate,Boolean athloteMode){
        this.picture = pic;
        this.firstName = name;
        this.lastName = surname;
        this.gender = gender;
        this.birthday=birthday;
        this.height = height;
        this.targetWeight = targetWeight;
        this.targetDate = targetDate;
        if ( athloteMode )
            this.athleteMode = "ON";
        else
            this.athleteMode = "OFF";
    }

    /**
     * The user argument, not this instance, is passed to the Reading constructor, and the new
     * Reading object is not kept.
     */
    public void addUserRecord(Context context, User user,Float weight,Float fat,Float tbw, Float bmi,Float muscle,Float bone,Long date, String note){
        new Reading(context, user, weight, fat, tbw, bmi, muscle, bone, date, note);
    }

    /**
     * Same query as getReadings, but a SQLException is caught and printed. In that case it returns
     * whatever cachedReadings held before, which may be null.
     */
    public List<Reading> getUserRecord(Context context){
				DataStoreHelper helper = DataStoreHelper.getInstance(context);
				SqliteStore store = helper.getSqliteStore();
				try {
					cachedReadings =  Reading.getReadingWithUser(store.getHelper().getConnectionSource(), this.getId());
				} catch (SQLException e) {
					e.printStackTrace();
				}
        return cachedReadings;
    }

    public Reading getUserRecordAt(int index){
        return null;
    }

    public void editUserRecord(Context context, int id,Float weight,Float fat,Float tbw, Float bmi,Float muscle,Float bone,Long date, String note){
        this.id = id;
				DataStoreHelper helper = DataStoreHelper.getInstance(context);
				SqliteStore store = helper.getSqliteStore();
				try {
					User.getUserWithId(store.getHelper().getConnectionSource(), this.id);
				} catch (SQLException e) {
					e.printStackTrace();
				}
    }

    public String getFirstName(){
        return this.firstName;
    }

    public String getSurname(){
        return this.lastName;
    }

    public String getGender(){
        return this.gender;
    }

    public Long getBirthday(){ return this.birthday; }

    public Float getHeight(){ return this.height; }

    public Float getTargetWeight(){ return this.targetWeight; }

    public Long getTargetDate(){ return this.targetDate; }

    /**
     * Case-insensitive: ON, on or On give true, and any other text, including OFF, gives false.
     * athleteMode must be set, because compareToIgnoreCase is called on it.
     */
    public Boolean getAthlete(){
        if ( athleteMode.compareToIgnoreCase("ON") == 0 )
            return true;
        else
            return false;
    }

    /**
     * Returns one weight per reading in the order of getMeasuringTimeSortedReadings. Index i
     * therefore lines up with index i of getDate and the other series getters, as long as the
     * readings do not change between calls. No readings gives an empty list.
     */
    public List<Float> getWeight(Context context){

        List<Float> weight = new ArrayList<Float>();
        try{
        	List<Reading> records = this.getMeasuringTimeSortedReadings(context);
	        
	        for(Reading record : records){
	        	weight.add(record.getWeight());
	        }
        }
	    catch (SQLException e){
	    	e.printStackTrace();
	    	// A failed query returns null rather than a partly filled list, so callers must check
	    	// for null before iterating.
	    	return null;
	    }
    	return weight;
    }

    /**
     * Body fat series, index-aligned with getDate; it returns null on a query error, like
     * getWeight.
     */
    public List<Float> getFat(Context context){
        List<Float> fat = new ArrayList<Float>();
        try{
        	List<Reading> records = this.getMeasuringTimeSortedReadings(context);
	        for(Reading record : records){
	        	fat.add(record.getBodyFat());
	        }
        }
	    catch (SQLException e){
	    	e.printStackTrace();
	    	return null;
	    }
        return fat;
    }


    /**
     * Total body water series from Reading.getTBW, same order and null-on-error rule as getWeight.
     */
    public List<Float> getTBW(Context context){
        List<Float> TBW = new ArrayList<Float>();
    	try{
	        List<Reading> records = this.getMeasuringTimeSortedReadings(context);
	        for(Reading record : records){
	        	TBW.add(record.getTBW());
	        }
    	}
    	catch (SQLException e){
	    	e.printStackTrace();
	    	return null;
	    }
        return TBW;
    }

    /**
     * BMI values as stored on each reading, not recomputed from height.
     */
    public List<Float> getBMI(Context context){
        List<Float> BMI = new ArrayList<Float>();
        try{
	    	List<Reading> records = this.getMeasuringTimeSortedReadings(context);
	    	for(Reading record : records){
	        	BMI.add(record.getBMI());
	        }
    	}
	    catch (SQLException e){
	    	e.printStackTrace();
	    	return null;
	    }
        return BMI;
    }

    /**
     * Muscle series in MeasuringTime order; each call also refreshes cachedReadings.
     */
    public List<Float> getMuscle(Context context){
        List<Float> muscle = new ArrayList<Float>();
        try{
	    	List<Reading> records = this.getMeasuringTimeSortedReadings(context);
	        for(Reading record : records){
	        	muscle.add(record.getMuscle());
	        }
    	}
	    catch (SQLException e){
	    	e.printStackTrace();
	    	return null;
	    }
        return muscle;
    }

    /**
     * Bone series, index-aligned with the other series getters.
     */
    public List<Float> getBone(Context context){
        List<Float> bone = new ArrayList<Float>();
        try{
    	    List<Reading> records = this.getMeasuringTimeSortedReadings(context);
    	    for(Reading record : records){
            	bone.add(record.getBone());
            }
        }
    	catch (SQLException e){
    		e.printStackTrace();
    		return null;
    	}
        
        return bone;
    }

    /**
     * MeasuringTime of each reading. This is the x-axis that the other series line up with by
     * index.
     */
    public List<Long> getDate(Context context){
        List<Long> date = new ArrayList<Long>();
    	try{
	        List<Reading> records = this.getMeasuringTimeSortedReadings(context);
	    	for(Reading record : records){
	        	date.add(record.getMeasuringTime());
	        }
    	}
	    catch (SQLException e){
	    	e.printStackTrace();
	    	return null;
	    }
        return date;
    }

    /**
     * Optional notes, one entry per reading, in the same order as getDate.
     */
    public List<String> getNote(Context context){
        List<String> note = new ArrayList<String>();
        try{
    	    List<Reading> records = this.getMeasuringTimeSortedReadings(context);
            for(Reading record : records){
            	note.add(record.getOptionalNote());
            }
        }
    	catch (SQLException e){
    	    	e.printStackTrace();
    	    	return null;
    	}
        return note;
    }

    // get By Measuring Time
    public List<Float> getWeightByDate(Context context, Date startDate, Date endDate){
        // Like getWeight, but limited through getReadingByDate to readings from startDate to
        // endDate inclusive. Unlike the unranged getters, it leaves cachedReadings untouched.
        List<Float> weight = new ArrayList<Float>();
        try{
        	List<Reading> records = this.getReadingByDate(context, this.getId(), startDate, endDate);
	        for(Reading record : records){
	        	weight.add(record.getWeight());
	        }
        }
	    catch (SQLException e){
	    	e.printStackTrace();
	    	return null;
	    }
    	return weight;
    }

    /**
     * Date-limited body fat series, index-aligned with getDateByDate for the same range.
     */
    public List<Float> getFatByDate(Context context, Date startDate, Date endDate){
        List<Float> fat = new ArrayList<Float>();
        try{
        	List<Reading> records = this.getReadingByDate(context, this.getId(), startDate, endDate);
	        for(Reading record : records){
	        	fat.add(record.getBodyFat());
	        }
        }
	    catch (SQLException e){
	    	e.printStackTrace();
	    	return null;
	    }
        return fat;
    }


    /**
     * Date-limited total body water series; it returns null on a query error.
     */
    public List<Float> getTBWByDate(Context context, Date startDate, Date endDate){
        List<Float> TBW = new ArrayList<Float>();
    	try{
	        List<Reading> records = this.getReadingByDate(context, this.getId(), startDate, endDate);
	        for(Reading record : records){
	        	TBW.add(record.getTBW());
	        }
    	}
    	catch (SQLException e){
	    	e.printStackTrace();
	    	return null;
	    }
        return TBW;
    }

    /**
     * Date-limited BMI series in ascending MeasuringTime order.
     */
    public List<Float> getBMIByDate(Context context, Date startDate, Date endDate){
        List<Float> BMI = new ArrayList<Float>();
        try{
	    	List<Reading> records = this.getReadingByDate(context, this.getId(), startDate, endDate);
	    	for(Reading record : records){
	        	BMI.add(record.getBMI());
	        }
    	}
	    catch (SQLException e){
	    	e.printStackTrace();
	    	return null;
	    }
        return BMI;
    }

    /**
     * Date-limited muscle series, aligned with getDateByDate.
     */
    public List<Float> getMuscleByDate(Context context, Date startDate, Date endDate){
        List<Float> muscle = new ArrayList<Float>();
        try{
	    	List<Reading> records = this.getReadingByDate(context, this.getId(), startDate, endDate);
	        for(Reading record : records){
	        	muscle.add(record.getMuscle());
	        }
    	}
	    catch (SQLException e){
	    	e.printStackTrace();
	    	return null;
	    }
        return muscle;
    }

    /**
     * Date-limited bone series, aligned with getDateByDate.
     */
    public List<Float> getBoneByDate(Context context, Date startDate, Date endDate){
        List<Float> bone = new ArrayList<Float>();
        try{
    	    List<Reading> records = this.getReadingByDate(context, this.getId(), startDate, endDate);
    	    for(Reading record : records){
            	bone.add(record.getBone());
            }
        }
    	catch (SQLException e){
    		e.printStackTrace();
    		return null;
    	}
        
        return bone;
    }

    /**
     * Measuring times within the range, in ascending order, matching the other ByDate series by
     * index.
     */
    public List<Long> getDateByDate(Context context, Date startDate, Date endDate){
        List<Long> date = new ArrayList<Long>();
    	try{
	        List<Reading> records = this.getReadingByDate(context, this.getId(), startDate, endDate);
	    	for(Reading record : records){
	        	date.add(record.getMeasuringTime());
	        }
    	}
	    catch (SQLException e){
	    	e.printStackTrace();
	    	return null;
	    }
        return date;
    }

    /**
     * Takes userId as a parameter rather than using this.id; the ByDate getters pass this.getId().
     * Both dates must be non-null, because getTime is called on them. BETWEEN includes both ends.
     * Example: startDate at 1000 ms and endDate at 5000 ms match readings with MeasuringTime from
     * 1000 through 5000, in ascending order.
     */
    public List<Reading> getReadingByDate(Context context, int userId, Date startDate, Date endDate) throws SQLException{
    	DataStoreHelper helper = DataStoreHelper.getInstance(context);
        SqliteStore store = helper.getSqliteStore();
        Dao<Reading, Identity> readingDao = DaoManager.createDao(store.getHelper().getConnectionSource(), Reading.class);
        QueryBuilder<Reading, Identity> queryBuilder = readingDao.queryBuilder().orderBy("MeasuringTime", true);
        Where<Reading, Identity> where = queryBuilder.where();
        return where.eq("UserId", userId).and().between("MeasuringTime", startDate.getTime(), endDate.getTime()).query();
    }

    /**
     * Builds a JsonObjectElement and returns it typed as ObjectElement. nativeObject must be a
     * User, or the cast throws ClassCastException. ba_account is filled with the account email
     * from Utils.getAccountEmail, not with the account id.
     */
    public static ObjectElement toHashMap( Context context, Model nativeObject, ConnectionSource connectionSource ) {
        JsonObjectElement jsonObjectElement = new JsonObjectElement();
        User nativeUser = ( User ) nativeObject;
        jsonObjectElement.set(User.SERIALIZED_ACCOUNT_FIELD_NAME, Utils.getAccountEmail(context));
        jsonObjectElement.set(User.SERIALIZED_ATHLET_MODE_FIELD_NAME, nativeUser.getAthlete());
        jsonObjectElement.set(User.SERIALIZED_BIRTHDAY_FIELD_NAME, nativeUser.getBirthday());
        jsonObjectElement.set(User.SERIALIZED_FIRST_NAME_FIELD_NAME, nativeUser.getFirstName());
        jsonObjectElement.set(User.SERIALIZED_GENDER_FIELD_NAME, nativeUser.getGender());
        jsonObjectElement.set(User.SERIALIZED_HEIGHT_FIELD_NAME, nativeUser.getHeight());

        if (nativeUser.getPicture() != null && nativeUser.getPicture().length() > 0) {
            if (nativeUser.getPicture().startsWith("file://")) {
                String file = nativeUser.getPicture().replace("file://", "");
                jsonObjectElement.set(User.SERIALIZED_PICTURE_FIELD_NAME, new File(file));
            }

        }
        jsonObjectElement.set(User.SERIALIZED_TARGET_DATE_FIELD_NAME, nativeUser.getTargetDate());
        jsonObjectElement.set(User.SERIALIZED_TARGET_WEIGHT_FIELD_NAME, nativeUser.getTargetWeight());

        // An empty stackMobId produces a new random UUID on every call, so two calls for the same
        // new user give different ids. addUser then keeps the id the store returns.
        if ( nativeUser.getStackMobId() != null && nativeUser.getStackMobId().length() > 0 ) {
            jsonObjectElement.set(User.SERIALIZED_ID_FIELD_NAME, nativeUser.getStackMobId());
        } else {
            jsonObjectElement.set(User.SERIALIZED_ID_FIELD_NAME, UUID.randomUUID().toString());
        }

        jsonObjectElement.set(User.SERIALIZED_LAST_NAME_FIELD_NAME, nativeUser.getLastName());

        return jsonObjectElement;
    }

    public static JsonObjectElement toJsonObjectElement( Context context, Model nativeObject, ConnectionSource connectionSource ) {
        User nativeUser = ( User ) nativeObject;
        String localPath = nativeUser.getPicture();

        JsonObjectElement jsonObjectElement = new JsonObjectElement();

        if (localPath != null && localPath.length() > 0 ) {
            if (localPath.startsWith("file://")) {
                localPath = localPath.replace("file://", "");
                File file = new File(localPath);
                if (file.exists()) {
                    jsonObjectElement.set(User.SERIALIZED_PICTURE_FIELD_NAME, file);
                }
            } else if (!localPath.startsWith("http://")){
                File file = new File(AppData.APP_PHOTO_FOLDER, localPath);
                if (file.exists())
                    jsonObjectElement.set(User.SERIALIZED_PICTURE_FIELD_NAME, file);
            }
        }
	    jsonObjectElement.set(User.SERIALIZED_ACCOUNT_FIELD_NAME, Utils.getAccountEmail(context));
	    jsonObjectElement.set(User.SERIALIZED_ATHLET_MODE_FIELD_NAME, nativeUser.getAthlete());
        jsonObjectElement.set(User.SERIALIZED_BIRTHDAY_FIELD_NAME, nativeUser.getBirthday());
        jsonObjectElement.set(User.SERIALIZED_FIRST_NAME_FIELD_NAME, nativeUser.getFirstName());
        jsonObjectElement.set(User.SERIALIZED_GENDER_FIELD_NAME, nativeUser.getGender());
        jsonObjectElement.set(User.SERIALIZED_HEIGHT_FIELD_NAME, nativeUser.getHeight());
        // A non-empty id of exactly 32 characters is dashed as in setStackMobId. An empty id gets
        // a fresh random UUID, whose toString form already has dashes.
        if (nativeUser.getStackMobId() != null && nativeUser.getStackMobId().length() > 0) {
            String stackmobId = nativeUser.getStackMobId();
            if (stackmobId.length() == 32)
                stackmobId = stackmobId.substring(0, 8) + "-"
                        + stackmobId.substring(8, 12) + "-"
                        + stackmobId.substring(12, 16) + "-"
                        + stackmobId.substring(16, 20) + "-"
                        + stackmobId.substring(20);
            jsonObjectElement.set(User.SERIALIZED_ID_FIELD_NAME, stackmobId);
        } else
            jsonObjectElement.set(User.SERIALIZED_ID_FIELD_NAME, UUID.randomUUID().toString());
        jsonObjectElement.set(User.SERIALIZED_TARGET_WEIGHT_FIELD_NAME, nativeUser.getTargetWeight());
        jsonObjectElement.set(User.SERIALIZED_TARGET_DATE_FIELD_NAME, nativeUser.getTargetDate());
        jsonObjectElement.set(User.SERIALIZED_LAST_NAME_FIELD_NAME, nativeUser.getLastName());
        return jsonObjectElement;
    }

    /**
     * Wraps a fresh User in an OrmObjectElement and sets values by their serialized names. The
     * picture goes in as the stored string, not as a File, and the id follows the same UUID
     * fallback as the other converters.
     */
    public static OrmObjectElement toOrmObjectElement( Context context, Model nativeObject, ConnectionSource connectionSource ) {
        User nativeUser = ( User ) nativeObject;
        OrmObjectElement ormObjectElement = new OrmObjectElement( new User() );
        // Keys name the fields passed to withSelectingFields, each mapped to null. ba_account and
        // last_modifield_date are not among them.
        HashMap<String,Object> serializationFieldSettings=new HashMap<String, Object>();
        serializationFieldSettings.put(SERIALIZED_ATHLET_MODE_FIELD_NAME,null);
        serializationFieldSettings.put(SERIALIZED_BIRTHDAY_FIELD_NAME,null);
        serializationFieldSettings.put(SERIALIZED_DB_ID_FIELD_NAME,null);
        serializationFieldSettings.put(SERIALIZED_FIRST_NAME_FIELD_NAME,null);
        serializationFieldSettings.put(SERIALIZED_GENDER_FIELD_NAME,null);
        serializationFieldSettings.put(SERIALIZED_HEIGHT_FIELD_NAME,null);
        serializationFieldSettings.put(SERIALIZED_ID_FIELD_NAME,null);
        serializationFieldSettings.put(SERIALIZED_LAST_NAME_FIELD_NAME,null);
        serializationFieldSettings.put(SERIALIZED_MEASUREMENTS_FIELD_NAME,null);
        serializationFieldSettings.put(SERIALIZED_PICTURE_FIELD_NAME,null);
        serializationFieldSettings.put(SERIALIZED_STACKMOB_ID_FIELD_NAME,null);
        serializationFieldSettings.put(SERIALIZED_TARGET_DATE_FIELD_NAME,null);
        serializationFieldSettings.put(SERIALIZED_TARGET_WEIGHT_FIELD_NAME,null);
        ormObjectElement.set(User.SERIALIZED_ATHLET_MODE_FIELD_NAME, nativeUser.getAthlete());
        ormObjectElement.set(User.SERIALIZED_BIRTHDAY_FIELD_NAME, nativeUser.getBirthday());
        ormObjectElement.set(User.SERIALIZED_FIRST_NAME_FIELD_NAME, nativeUser.getFirstName());
        ormObjectElement.set(User.SERIALIZED_GENDER_FIELD_NAME, nativeUser.getGender());
        ormObjectElement.set(User.SERIALIZED_HEIGHT_FIELD_NAME, nativeUser.getHeight());
        ormObjectElement.set(User.SERIALIZED_PICTURE_FIELD_NAME, nativeUser.getPicture());
        if (nativeUser.getStackMobId() != null && nativeUser.getStackMobId().length() > 0) {
            ormObjectElement.set(User.SERIALIZED_ID_FIELD_NAME, nativeUser.getStackMobId());
        } else {
            ormObjectElement.set(User.SERIALIZED_ID_FIELD_NAME, UUID.randomUUID().toString());
        }
        ormObjectElement.set(User.SERIALIZED_LAST_NAME_FIELD_NAME, nativeUser.getLastName());
        ModelSerializationStrategy strategy=ModelSerializationPolicy.DEFAULT.disableIdFieldOnlySerialization().serializeBlobFields().withSelectingFields(serializationFieldSettings);
        ormObjectElement.setSerializationStrategy( strategy );
        return ormObjectElement;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPicture() {
        return this.picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    /**
     * The sync methods treat null, the default constructor's value, and the empty string, the full
     * constructor's value, alike: both mean there is no remote id.
     */
    public String getStackMobId() {
        return this.stackMobId;
    }

    /**
     * Example: 0123456789abcdef0123456789abcdef is stored as 01234567-89ab-cdef-0123-456789abcdef.
     * Other lengths, including an already dashed 36-character id or an empty string, are kept as
     * given. The argument must not be null, since length is called on it.
     */
    public void setStackMobId(String stackMobId) {
        if (stackMobId.length() == 32)
            this.stackMobId = stackMobId.substring(0, 8) + "-"
                    + stackMobId.substring(8, 12) + "-"
                    + stackMobId.substring(12, 16) + "-"
                    + stackMobId.substring(16, 20) + "-"
                    + stackMobId.substring(20);
        else
            this.stackMobId = stackMobId;
    }

    public Long getModifiedDate() {
        return this.modifiedDate;
    }

    public void setModifiedDate(Long modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public LoginAccount getAccount() {
        return this.account;
    }

    public void setAccount(LoginAccount account) {
        this.account = account;
    }

    public void deleteUserRecordAt(int i, Context context){
        DataStoreHelper helper = DataStoreHelper.getInstance(context);
        SqliteStore store = helper.getSqliteStore();
        try {
            User.getUserWithId(store.getHelper().getConnectionSource(), this.id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }




    /**
     * Database column names matching the columnName values of the annotated fields;
     * getUsersWithAccountId and the identity methods use them.
     */
    public static final String ID_FIELD_NAME = "Id";
    public static final String ACCOUNT_FIELD_NAME = "AccountId";
    public static final String PICTURE_FIELD_NAME = "Picture";
    public static final String FIRST_NAME_FIELD_NAME = "FirstName";
    public static final String LAST_NAME_FIELD_NAME = "LastName";
    public static final String GENDER_FIELD_NAME = "Gender";
    public static final String BIRTHDAY_FIELD_NAME = "Birthday";
    public static final String HEIGHT_FIELD_NAME = "Height";
    public static final String TARGET_WEIGHT_FIELD_NAME = "TargetWeight";
    public static final String TARGET_DATE_FIELD_NAME = "TargetDate";
    public static final String ATHLETE_MODE_FIELD_NAME = "AthleteMode";
    public static final String STACKMOB_ID_FIELD_NAME = "StackMobId";
    public static final String MODIFIED_DATE_FIELD_NAME = "ModifiedDate";

    /**
     * Serialized keys used by the converters and the Gson annotations. ba_user_id carries the
     * remote id, while ba_db_user_id carries the local generated one.
     */
    public static final String SERIALIZED_ID_FIELD_NAME = "ba_user_id";
    public static final String SERIALIZED_ACCOUNT_FIELD_NAME = "ba_account";
    public static final String SERIALIZED_DB_ID_FIELD_NAME = "ba_db_user_id";
    public static final String SERIALIZED_PICTURE_FIELD_NAME = "profile_pic";
    public static final String SERIALIZED_FIRST_NAME_FIELD_NAME = "first_name";
    public static final String SERIALIZED_LAST_NAME_FIELD_NAME = "last_name";
    public static final String SERIALIZED_GENDER_FIELD_NAME = "gender";
    public static final String SERIALIZED_BIRTHDAY_FIELD_NAME = "birthday";
    public static final String SERIALIZED_HEIGHT_FIELD_NAME = "height";
    public static final String SERIALIZED_TARGET_WEIGHT_FIELD_NAME = "target_weight";
    public static final String SERIALIZED_TARGET_DATE_FIELD_NAME = "target_date";
    public static final String SERIALIZED_ATHLET_MODE_FIELD_NAME = "athlete_mode";
    public static final String SERIALIZED_STACKMOB_ID_FIELD_NAME = "statckmob_id";
    public static final String SERIALIZED_LAST_MODIFIED_DATE_FIELD_NAME = "last_modifield_date";
    public static final String SERIALIZED_MEASUREMENTS_FIELD_NAME = "measurements";


}
