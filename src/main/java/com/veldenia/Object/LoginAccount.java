/*
 * Maps a login account to a local ORMLite table and to a Gson-serialized remote form. Each field
 * carries both a column name and a JSON key, taken from the two sets of constants. Static helpers
 * find an account by id or by email and write changes back through a DAO. The Identity methods
 * report the Id column to the Model base class. Users tied to the account are held in a foreign
 * collection that is loaded lazily.
 */
package com.veldenia.Object;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;
import com.cydenex.datastore.schema.Identity;
import com.cydenex.datastore.schema.Model;
import com.cydenex.datastore.schema.Query;

import java.sql.SQLException;
import java.util.List;

@DatabaseTable(tableName = "LoginAccount")
public class LoginAccount extends Model<LoginAccount, Integer> implements Identity<Integer>{
	// Field for local database
	public static final String ID_FIELD_NAME = "Id";
	/**
	 * Column names in the local table; the SERIALIZED_ constants further down are the JSON keys
	 * for the same fields.
	 */
	public static final String MERCHANT_LINK_FIELD_NAME = "MerchantLink";
	public static final String EMAIL_FIELD_NAME = "Email";
	public static final String PASSWORD_FIELD_NAME = "Password";	
	public static final String SIGN_UP_FOR_EMAIL_FIELD_NAME = "SignUpForEmail";
	public static final String TYPE_FIELD_NAME = "Type";
	public static final String MODIFIED_DATE_FIELD_NAME = "ModifiedDate";
	public static final String VERSIONING_FIELD_NAME = "Versioning";
	private static final String ROLE_FIELD_NAME = "role";
	// Field for remote database
	public static final String SERIALIZED_ID_FIELD_NAME = "username";
	public static final String SERIALIZED_MERCHANT_LINK_FIELD_NAME = "merchant_link";
	public static final String SERIALIZED_USER_FIELD_NAME = "users";
	public static final String SERIALIZED_TYPE_FIELD_NAME = "type";
	public static final String SERIALIZED_EMAIL_FIELD_NAME = "email";
	public static final String SERIALIZED_VERSIONING_FIELD_NAME = "versioning";
	public static final String SERIALIZED_PASSWORD_FIELD_NAME = "password";
	public static final String SERIALIZED_SIGN_UP_FOR_EMAIL_FIELD_NAME = "sign_up_for_email";
	public static final String SERIALIZED_MODIFIED_DATE_FIELD_NAME = "modified_date";	

	/**
	 * The database generates this id on insert, so a new account has no real id until it is
	 * created. In JSON the id travels under the "username" key.
	 */
	@Expose
	@SerializedName(SERIALIZED_ID_FIELD_NAME)
	@DatabaseField(columnName = ID_FIELD_NAME, canBeNull = false, generatedId = true)
	private int id;
	@Expose
	@SerializedName(SERIALIZED_PASSWORD_FIELD_NAME)
	@DatabaseField(columnName = PASSWORD_FIELD_NAME)
	private String password;
	@Expose
	@SerializedName(SERIALIZED_SIGN_UP_FOR_EMAIL_FIELD_NAME)
	@DatabaseField(columnName = SIGN_UP_FOR_EMAIL_FIELD_NAME)
	private String signUpForEmail;
	@Expose
	@SerializedName(SERIALIZED_EMAIL_FIELD_NAME)
	@DatabaseField(columnName = EMAIL_FIELD_NAME)
	private String email;
	@Expose
	@SerializedName(SERIALIZED_MERCHANT_LINK_FIELD_NAME)
	@DatabaseField(columnName = MERCHANT_LINK_FIELD_NAME)
	private String merchantLink;
	@Expose
	@SerializedName(SERIALIZED_TYPE_FIELD_NAME)
	@DatabaseField(columnName = TYPE_FIELD_NAME)
	private String type;
	
	@Expose
	@SerializedName(SERIALIZED_VERSIONING_FIELD_NAME)
	@DatabaseField(columnName = VERSIONING_FIELD_NAME, canBeNull = false)
	private int versioning;
	@Expose
	@SerializedName(SERIALIZED_MODIFIED_DATE_FIELD_NAME)
	@DatabaseField(columnName = MODIFIED_DATE_FIELD_NAME)
	private long modifiedDate;
	/**
	 * With eager false, the linked User rows are fetched when the collection is iterated rather
	 * than when the account is read. Gson maps the collection under "users".
	 */
	@Expose
	@SerializedName(SERIALIZED_USER_FIELD_NAME)
	@ForeignCollectionField(eager = false)
	private ForeignCollection<User> users;
	
	/**
	 * ORMLite builds each row it reads through this no-arg constructor.
	 */
	public LoginAccount() {
		
	}
	
	/**
	 * Primary-key lookup delegated to Model.find.
	 */
	public static LoginAccount getAccountWithId(ConnectionSource connectionSource, int id) throws SQLException {
		return Model.find(connectionSource, LoginAccount.class, id);		
	}
	
	/**
	 * The query compares the "email" key against the given address. If several accounts match, the
	 * first one in the list wins. An empty result returns null.
	 */
	public static LoginAccount getAccountWithEmail(ConnectionSource connectionSource, String email) throws SQLException {
		List<LoginAccount> accounts = Model.find(connectionSource, LoginAccount.class, new Query().fieldIsEqualTo(SERIALIZED_EMAIL_FIELD_NAME, email));
		return !accounts.isEmpty()? accounts.get(0) : null;		
	}
	
	/**
	 * A DAO is created on each call, and update rewrites the row whose Id matches loginAccount's
	 * id.
	 */
	public static void updateLoginAccount(ConnectionSource connectionSource, LoginAccount loginAccount) throws SQLException {
		Dao<LoginAccount, Integer> accountDao = (Dao<LoginAccount, Integer>) DaoManager.createDao(connectionSource, LoginAccount.class);
		accountDao.update(loginAccount);
	}
	
	/**
	 * Boxes the generated id so Model can use it as the key.
	 */
	@Override
	public Integer getIdentity() {
		return this.getId();
	}

	@Override
	public String getIdentityAttribute() {
		return ID_FIELD_NAME;
	}

	/**
	 * Holds one element, because the key is only the Id column.
	 */
	public String[] getIdentityAttributes() {
		String[] attr = {ID_FIELD_NAME};
		return attr;
	}

	
	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getSignUpForEmail() {
		return signUpForEmail;
	}

	public void setSignUpForEmail(String signUpForEmail) {
		this.signUpForEmail = signUpForEmail;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getMerchantLink() {
		return merchantLink;
	}

	public void setMerchantLink(String merchantLink) {
		this.merchantLink = merchantLink;
	}

	public int getVersioning() {
		return versioning;
	}

	public void setVersioning(int versioning) {
		this.versioning = versioning;
	}

	public long getModifiedDate() {
		return modifiedDate;
	}

	public void setModifiedDate(long modifiedDate) {
		this.modifiedDate = modifiedDate;
	}

}
