package com.cydenex.datastore.rest.security;

/**
 * What a successful login hands back.
 */
public interface IdToken {

	/**
	 * The id token itself, as a string.
	 */
	String getIdToken();
}
