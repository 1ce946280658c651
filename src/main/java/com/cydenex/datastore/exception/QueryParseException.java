/*
 * Message-only store failure for a query that could not be parsed.
 */
package com.cydenex.datastore.exception;

public class QueryParseException extends DatastoreException {

	private static final long serialVersionUID = 1L;

	public QueryParseException(String message) {
		super(message);
	}
}
