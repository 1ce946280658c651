/*
 * Callback for store operations, receiving the resulting element or a DatastoreException together
 * with the resource the operation targeted.
 */
package com.cydenex.datastore.callback;

import com.cydenex.datastore.DataElement;
import com.cydenex.datastore.exception.DatastoreException;

public interface StoreCallback {

	void success(DataElement element, String resource);

	void failure(DatastoreException ex, String resource);
}
