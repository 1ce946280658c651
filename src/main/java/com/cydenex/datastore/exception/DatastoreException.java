package com.cydenex.datastore.exception;

/**
 * Failure of a store operation. Wrapping another DatastoreException keeps its message and adopts
 * its cause, so callers find the original failure one level down.
 */
public class DatastoreException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DatastoreException(String message) {
		super(message);
	}

	public DatastoreException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * A null cause gives both a null message and a null cause.
	 */
	public DatastoreException(Throwable cause) {
		super(cause == null ? null : cause.getMessage(),
				cause instanceof DatastoreException && cause.getCause() != null ? cause.getCause() : cause);
	}
}
