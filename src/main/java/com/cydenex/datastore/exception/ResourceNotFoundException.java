/*
 * Store failure for a missing resource or element; the message is built from the resource name
 * and, when given, the element id.
 */
package com.cydenex.datastore.exception;

public class ResourceNotFoundException extends DatastoreException {

	private static final long serialVersionUID = 1L;

	public ResourceNotFoundException(String resource) {
		super("Resource " + resource + " was not found.");
	}

	/**
	 * Example: resource "users" with id "7" gives the message "Element 7 of resource users was not
	 * found."
	 */
	public ResourceNotFoundException(String resource, String id) {
		super("Element " + id + " of resource " + resource + " was not found.");
	}

	public ResourceNotFoundException(Throwable cause) {
		super(cause);
	}
}
