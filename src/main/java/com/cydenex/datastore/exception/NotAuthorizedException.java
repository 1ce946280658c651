/*
 * Store failure for refused authorization; the cause constructor goes through DatastoreException's
 * constructor, which unwraps nested causes.
 */
package com.cydenex.datastore.exception;

public class NotAuthorizedException extends DatastoreException {

	private static final long serialVersionUID = 1L;

	public NotAuthorizedException(String message) {
		super(message);
	}

	public NotAuthorizedException(Throwable cause) {
		super(cause);
	}
}
