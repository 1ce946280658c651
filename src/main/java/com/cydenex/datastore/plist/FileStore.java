/*
 * Store base class that turns down create, update, delete, query, count, atomic-update, login and
 * logout requests with NotSupportedException. Each of these methods reports the failure in two
 * ways: synchronously through the callback when one is given, and through an already-failed Guava
 * future that it returns. Callers written in either style therefore see the error. A subclass adds
 * the remaining Store methods and can override any of these to support an operation.
 */
package com.cydenex.datastore.plist;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.cydenex.datastore.DataElement;
import com.cydenex.datastore.Datastore;
import com.cydenex.datastore.Store;
import com.cydenex.datastore.callback.AuthorizationCallback;
import com.cydenex.datastore.callback.StoreCallback;
import com.cydenex.datastore.exception.NotSupportedException;
import com.cydenex.datastore.schema.Query;

import java.util.List;

public abstract class FileStore implements Store {

	@Override
	public ListenableFuture<DataElement> createElement(DataElement element,
			String type, StoreCallback callback) {
		// The callback is told before the future is returned, so its failure handler runs on the
		// calling thread. It gets the type name along with the exception.
		if (callback != null)
			callback.failure(new NotSupportedException("Operation not supported in this store"), type);
		
		// A new exception instance is built for the future, separate from the one handed to the
		// callback, so the two reports never share an object.
		return Futures.immediateFailedFuture(
				new NotSupportedException("Operation not supported in this store"));
	}

	@Override
	public ListenableFuture<DataElement> updateElement(Object id,
			DataElement element, String type, StoreCallback callback) {
		if (callback != null)
			callback.failure(new NotSupportedException("Operation not supported in this store"), type);
		
		return Futures.immediateFailedFuture(
				new NotSupportedException("Operation not supported in this store"));

	}

	@Override
	public ListenableFuture<DataElement> deleteElement(Object id,
			String type, StoreCallback callback) {
		if (callback != null)
			callback.failure(new NotSupportedException("Operation not supported in this store"), type);
		
		return Futures.immediateFailedFuture(
				new NotSupportedException("Operation not supported in this store"));

	}

	/**
	 * Bulk deletion by query fails the same way as single deletion; the query and type are not
	 * inspected.
	 */
	@Override
	public ListenableFuture<DataElement> deleteElements(Query query,
			String type, StoreCallback callback) {
		if (callback != null)
			callback.failure(new NotSupportedException("Operation not supported in this store"), type);
		
		return Futures.immediateFailedFuture(
				new NotSupportedException("Operation not supported in this store"));

	}

	/**
	 * The query is never read; the failure does not depend on its contents.
	 */
	@Override
	public ListenableFuture<DataElement> performQuery(Query query,
			String type, StoreCallback callback) {
		if (callback != null)
			callback.failure(new NotSupportedException("Operation not supported in this store"), type);
		
		return Futures.immediateFailedFuture(
				new NotSupportedException("Operation not supported in this store"));
	}

	@Override
	public ListenableFuture<DataElement> count(Query query,
			String type, StoreCallback callback) {
		if (callback != null)
			callback.failure(new NotSupportedException("Operation not supported in this store"), type);
		
		return Futures.immediateFailedFuture(
				new NotSupportedException("Operation not supported in this store"));
	}

	/**
	 * Single and list forms of atomic updates both fail at once, whatever operations are passed.
	 */
	@Override
	public ListenableFuture<DataElement> updateAtomicField(Object id,
			String type, Datastore.AtomicOperation operation, StoreCallback callback) {
		if (callback != null)
			callback.failure(new NotSupportedException("Operation not supported in this store"), type);
		
		return Futures.immediateFailedFuture(
				new NotSupportedException("Operation not supported in this store"));
	}

	@Override
	public ListenableFuture<DataElement> updateAtomicFields(Object id,
			String type, List<Datastore.AtomicOperation> operations,
			StoreCallback callback) {
		if (callback != null)
			callback.failure(new NotSupportedException("Operation not supported in this store"), type);
		
		return Futures.immediateFailedFuture(
				new NotSupportedException("Operation not supported in this store"));
	}

	/**
	 * AuthorizationCallback.failure takes only the exception, with no type argument, unlike the
	 * StoreCallback used by the other methods.
	 */
	@Override
	public ListenableFuture<DataElement> login(String provider, String token,
			AuthorizationCallback callback) {
		if (callback != null)
			callback.failure(new NotSupportedException("Operation not supported in this store"));
		
		return Futures.immediateFailedFuture(
				new NotSupportedException("Operation not supported in this store"));
	}

	/**
	 * logout fails in the same two ways as login, through the callback if given and through the
	 * returned future.
	 */
	@Override
	public ListenableFuture<DataElement> logout(AuthorizationCallback callback) {
		if (callback != null)
			callback.failure(new NotSupportedException("Operation not supported in this store"));
		
		return Futures.immediateFailedFuture(
				new NotSupportedException("Operation not supported in this store"));
	}

}
