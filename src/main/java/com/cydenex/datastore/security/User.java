package com.cydenex.datastore.security;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.cydenex.datastore.schema.Model;
import com.cydenex.datastore.schema.PasswordField;

/**
 * Base of the credential model that SqliteStore.login checks: the user name is the id and the
 * password is stored encrypted. A subclass names its table with @DatabaseTable; that table name
 * is the resource login reads.
 */
public abstract class User<T extends User<T>> extends Model<T, String> {

	/**
	 * The username is the id, so Model.save updates when a row with this name exists and creates
	 * otherwise.
	 */
	@Expose
	@SerializedName("username")
	@DatabaseField(id = true, columnName = "username")
	protected String username;

	@Expose(serialize = false)
	@SerializedName("password")
	@PasswordField
	@DatabaseField(columnName = "password")
	protected String password;
}
