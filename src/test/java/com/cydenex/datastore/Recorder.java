/*
 * Lets a test wait for an asynchronous callback: each success or failure counts the latch down,
 * and await blocks until that has happened.
 */
package com.cydenex.datastore;

import static org.junit.Assert.assertTrue;

import com.cydenex.datastore.callback.AuthorizationCallback;
import com.cydenex.datastore.callback.StoreCallback;
import com.cydenex.datastore.exception.DatastoreException;
import com.cydenex.datastore.rest.security.IdToken;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Keeps the first answer of a store or login callback, from whichever thread it comes. */
public class Recorder implements StoreCallback, AuthorizationCallback {

	/**
	 * A count of one, so the first callback releases await; later ones leave the latch at zero.
	 */
	private final CountDownLatch answered = new CountDownLatch(1);
	/**
	 * Volatile, so a value set on the callback thread is seen by the test thread after await.
	 */
	public volatile DataElement element;
	public volatile DatastoreException failure;

	@Override
	public void success(DataElement element, String resource) {
		this.element = element;
		answered.countDown();
	}

	@Override
	public void failure(DatastoreException ex, String resource) {
		failure(ex);
	}

	@Override
	public void success(IdToken token) {
		// A login success keeps no data, so element and failure stay null.
		answered.countDown();
	}

	@Override
	public void failure(DatastoreException ex) {
		failure = ex;
		answered.countDown();
	}

	public Recorder await() throws InterruptedException {
		// Fails the test after 10 seconds without a callback, and returns this so the result can
		// be read in the same expression.
		assertTrue("The callback was not called.", answered.await(10, TimeUnit.SECONDS));
		return this;
	}
}
