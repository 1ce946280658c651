package com.cydenex.datastore.schema;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.jasypt.util.password.BasicPasswordEncryptor;
import org.jasypt.util.password.PasswordEncryptor;

/**
 * Marks a password column. A plain value that comes in as JSON is stored encrypted by
 * encryptorClass(); a temporary password is not the one checked at login.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PasswordField {

	/**
	 * Values already stored stay in the form of the encryptor that was used when they were
	 * written.
	 */
	Class<? extends PasswordEncryptor> encryptorClass() default BasicPasswordEncryptor.class;

	boolean temporary() default false;
}
