/*
 * Asynchronous store contract covering create, read, update and delete, queries, counts, atomic
 * field updates, login and logout. Each data operation returns a Guava ListenableFuture of a
 * DataElement and names its target collection through the resource argument.
 */
package com.cydenex.datastore;

import com.cydenex.datastore.callback.AuthorizationCallback;
import com.cydenex.datastore.callback.StoreCallback;
import com.cydenex.datastore.schema.Query;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;

/**
 * The operations every store offers; each answers both through its callback and its future.
 */
public interface Store {

	ListenableFuture<DataElement> createElement(DataElement element, String resource, StoreCallback callback);

	ListenableFuture<DataElement> readElement(Object id, String resource, StoreCallback callback);

	ListenableFuture<DataElement> updateElement(Object id, DataElement element, String resource, StoreCallback callback);

	ListenableFuture<DataElement> deleteElement(Object id, String resource, StoreCallback callback);

	/**
	 * Deletes every element that matches the query, as opposed to deleteElement, which removes one
	 * element by id.
	 */
	ListenableFuture<DataElement> deleteElements(Query query, String resource, StoreCallback callback);

	ListenableFuture<DataElement> performQuery(Query query, String resource, StoreCallback callback);

	/**
	 * Counts the elements that match the query; the count comes back wrapped as a DataElement.
	 */
	ListenableFuture<DataElement> count(Query query, String resource, StoreCallback callback);

	/**
	 * Applies one AtomicOperation, such as an increment, to a field of the element with this id.
	 */
	ListenableFuture<DataElement> updateAtomicField(Object id, String resource, Datastore.AtomicOperation operation, StoreCallback callback);

	/**
	 * Applies several such operations to the same element in one call.
	 */
	ListenableFuture<DataElement> updateAtomicFields(Object id, String resource, List<Datastore.AtomicOperation> operations, StoreCallback callback);

	/**
	 * Reports through an AuthorizationCallback, which receives an IdToken, rather than through a
	 * StoreCallback.
	 */
	ListenableFuture<?> login(String username, String password, AuthorizationCallback callback);

	ListenableFuture<?> logout(AuthorizationCallback callback);
}
