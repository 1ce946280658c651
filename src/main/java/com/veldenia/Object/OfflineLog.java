/*
 * Records one local change as a row in the OfflineLog table: an add, update or delete of a row in
 * Reading or User. Each row keeps the changed object's id, the time of the change and an optional
 * remote id. Rows are inserted with addOfflineLog and read back sorted by Id or by any named
 * column. deleteOfflineLog removes them one at a time. action has no @Expose, so a Gson instance
 * that requires that annotation leaves it out.
 */
package com.veldenia.Object;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;
import com.cydenex.datastore.schema.Identity;
import com.cydenex.datastore.schema.Model;
import com.cydenex.datastore.schema.Query;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = "OfflineLog")
public class OfflineLog extends Model<OfflineLog, Integer> implements Identity<Integer>{
	// Field for local database
	public static final String ID_FIELD_NAME = "Id";
	/**
	 * Columns of the local table; the SERIALIZED_ constants below give the JSON keys for the same
	 * fields.
	 */
	public static final String ACTION_FIELD_NAME = "Action";
	public static final String TABLE_NAME_FIELD_NAME = "Table_name";
	public static final String OBJECT_ID_FIELD_NAME = "ObjectId";
	public static final String MODIFIEDDATE_FIELD_NAME = "ModifiedDate";
	public static final String STACKMOB_ID_FIELD_NAME = "StackMobId";
	// Field for remote database
	public static final String SERIALIZED_ID_FIELD_NAME = "offlinelog_id";
	public static final String SERIALIZED_ACTION_FIELD_NAME = "action";
	public static final String SERIALIZED_TABLE_NAME_FIELD_NAME = "table_name";
	public static final String SERIALIZED_OBJECT_ID_FIELD_NAME = "object_id";
	public static final String SERIALIZED_MODIFIEDDATE_FIELD_NAME = "modified_date";
	public static final String SERIALIZED_STACKMOB_ID_FIELD_NAME = "stackmob_id";
	// available tables
	public static final String TABLE_READING = "Reading";
	public static final String TABLE_USER = "User";
	// Logged action type
	public static enum Action {
		ADD(0),
		UPDATE(1),
		DELETE(2);
		private int action;
		private Action(int num) {
			this.action = num;
		}
		public int getValue() {
			return this.action;
		}		
	}

	/**
	 * With allowGeneratedIdInsert, a log created with a non-zero id keeps that id. An id of 0 gets
	 * a generated one.
	 */
	@Expose
	@SerializedName(SERIALIZED_ID_FIELD_NAME)
	@DatabaseField(columnName = ID_FIELD_NAME, canBeNull = false, allowGeneratedIdInsert = true, generatedId = true)
	private int id;
	@SerializedName(SERIALIZED_ACTION_FIELD_NAME)
	@DatabaseField(columnName = ACTION_FIELD_NAME)
	private int action;
	@Expose
	@SerializedName(SERIALIZED_TABLE_NAME_FIELD_NAME)
	@DatabaseField(columnName = TABLE_NAME_FIELD_NAME)
	private String tableName;
	@Expose
	@SerializedName(SERIALIZED_OBJECT_ID_FIELD_NAME)
	@DatabaseField(columnName = OBJECT_ID_FIELD_NAME)
	private int objectId;
	/**
	 * Stored as text in "yyyy-MM-dd HH:mm:ss", so milliseconds are dropped: 14:05:07.450 is saved
	 * as 14:05:07. The column cannot be null, so a log needs a date before it is inserted.
	 */
	@Expose
	@SerializedName(SERIALIZED_MODIFIEDDATE_FIELD_NAME)
	@DatabaseField(columnName = MODIFIEDDATE_FIELD_NAME, canBeNull = false, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss")
	private Date modifiedDate;
	@Expose
	@SerializedName(SERIALIZED_STACKMOB_ID_FIELD_NAME)
	@DatabaseField(columnName = STACKMOB_ID_FIELD_NAME)
	private String stackmobId;

	/**
	 * ORMLite builds each row it reads through this no-arg constructor.
	 */
	public OfflineLog(){

	}
	/**
	 * stackmobId is stored exactly as passed, without the hyphen formatting that setStackmobId
	 * applies.
	 */
	public OfflineLog(Action action, String tableName, int objectId, Date modifiedDate, String stackmobId) {
		this.action = action.getValue();
		this.tableName = tableName;
		this.objectId = objectId;
		this.modifiedDate = modifiedDate;
		this.stackmobId = stackmobId;
	}

	/**
	 * Leaves stackmobId null.
	 */
	public OfflineLog(Action action, String tableName, int objectId, Date modifiedDate) {
		this.action = action.getValue();
		this.tableName = tableName;
		this.objectId = objectId;
		this.modifiedDate = modifiedDate;
	}

	/**
	 * Looks up by primary key and never uses this object's own fields.
	 */
	public OfflineLog getOfflineLogById(ConnectionSource source, int id) throws SQLException {
		return Model.find(source, OfflineLog.class, id);
	}

	/**
	 * Sorts by the Id column in the direction chosen by isAscending.
	 */
	public static List<OfflineLog> getAllOfflineLogOrderBy(ConnectionSource connectionSource, boolean isAscending) throws SQLException {
		Query query = new Query();
		if (isAscending) {
			query.fieldIsOrderedBy(ID_FIELD_NAME, Query.Ordering.ASCENDING);
		}else {
			query.fieldIsOrderedBy(ID_FIELD_NAME, Query.Ordering.DESCENDING);
		}
		return Model.find(connectionSource, OfflineLog.class, query);
	}
	
	/**
	 * field is a column name passed straight to orderBy. Sorting on MODIFIEDDATE_FIELD_NAME works
	 * chronologically, because the stored "yyyy-MM-dd HH:mm:ss" text sorts in time order.
	 */
	public static List<OfflineLog> getAllOfflineLogOrderByField(ConnectionSource connectionSource, String field, boolean isAscending) throws SQLException {
		Dao<OfflineLog, Identity> offlineLogDao = (Dao<OfflineLog, Identity>) DaoManager.createDao(connectionSource, OfflineLog.class);
		QueryBuilder<OfflineLog, Identity> queryBuilder = offlineLogDao.queryBuilder();
		queryBuilder.orderBy(field, isAscending);		
		return queryBuilder.query();
	}

	/**
	 * Inserts this object. ORMLite writes the generated id back into id, so getId is valid after
	 * the call.
	 */
	public void addOfflineLog(ConnectionSource connectionSource) throws SQLException {
		Dao<OfflineLog, Identity> offlineLogDao = (Dao<OfflineLog, Identity>) DaoManager.createDao(connectionSource, OfflineLog.class);
		offlineLogDao.create(this);
	}


	@Override
	public Integer getIdentity() {
		return this.getId();
	}

	/**
	 * Holds one element, because the key is only the Id column.
	 */
	public String[] getIdentityAttributes() {
		String[] attr = {ID_FIELD_NAME};
		return attr;
	}

	@Override
	public String getIdentityAttribute() {
		return ID_FIELD_NAME;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public int getObjectId() {
		return objectId;
	}

	public void setObjectId(int objectId) {
		this.objectId = objectId;
	}

	public Date getModifiedDate() {
		return modifiedDate;
	}

	public void setModifiedDate(Date modifiedDate) {
		this.modifiedDate = modifiedDate;
	}

	public String getStackmobId() {
		return stackmobId;
	}

	/**
	 * A 32-character value is split into 8-4-4-4-12 groups: "0123456789abcdef0123456789abcdef"
	 * becomes "01234567-89ab-cdef-0123-456789abcdef". Any other length is stored unchanged, and
	 * null throws.
	 */
	public void setStackmobId(String stackmobId) {
		if (stackmobId.length() == 32) {
			this.stackmobId = stackmobId.substring(0, 8)
					+"-"
					+stackmobId.substring(8, 12)
					+"-"
					+stackmobId.substring(12, 16)
					+"-"
					+stackmobId.substring(16, 20)
					+"-"
					+stackmobId.substring(20);
		}else {
			this.stackmobId = stackmobId;
		}

	}

	/**
	 * Deletes the row whose Id matches offlineLog's id, creating a fresh DAO on each call.
	 */
	public static void deleteOfflineLog(ConnectionSource connectionSource, OfflineLog offlineLog) throws SQLException {
		Dao<OfflineLog, Identity> offlineLogDao = (Dao<OfflineLog, Identity>) DaoManager.createDao(connectionSource, OfflineLog.class);
		offlineLogDao.delete(offlineLog);		
	}


}
