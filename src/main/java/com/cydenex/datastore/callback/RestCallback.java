/*
 * Callback for a raw REST call, handing over the response Representation or a DatastoreException
 * on failure.
 */
package com.cydenex.datastore.callback;

import com.cydenex.datastore.exception.DatastoreException;

import org.restlet.representation.Representation;

public interface RestCallback {

	void success(Representation representation);

	void failure(DatastoreException ex);
}
