/*
 * Message-only store failure type for an operation that is not supported.
 */
package com.cydenex.datastore.exception;

public class NotSupportedException extends DatastoreException {

	private static final long serialVersionUID = 1L;

	public NotSupportedException(String message) {
		super(message);
	}
}
