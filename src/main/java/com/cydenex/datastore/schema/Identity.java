package com.cydenex.datastore.schema;

/**
 * A model that names its identifier: the value and the attribute that holds it.
 */
public interface Identity<T> {

	T getIdentity();

	/**
	 * The name of the attribute that holds the value of getIdentity().
	 */
	String getIdentityAttribute();
}
