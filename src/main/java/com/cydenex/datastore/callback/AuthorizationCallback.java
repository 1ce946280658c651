/*
 * Callback for login and logout outcomes, carrying an IdToken on success or a DatastoreException
 * on failure.
 */
package com.cydenex.datastore.callback;

import com.cydenex.datastore.exception.DatastoreException;
import com.cydenex.datastore.rest.security.IdToken;

public interface AuthorizationCallback {

	void success(IdToken token);

	void failure(DatastoreException ex);
}
