/*
 * Single null element of the model; it renders as the JSON literal null both as text and as an
 * application/json representation.
 */
package com.cydenex.datastore;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;

/**
 * The null value of the element model.
 */
public final class NullElement extends DataElement {

	/**
	 * Because the constructor is private, this is the only instance; code can test it with
	 * isNull() or compare against this field.
	 */
	public static final NullElement INSTANCE = new NullElement();

	private NullElement() {
	}

	@Override
	public String toJson() {
		return "null";
	}

	@Override
	public Representation toRepresentation() {
		return new StringRepresentation(toJson(), MediaType.APPLICATION_JSON);
	}

	@Override
	public String toString() {
		return "null";
	}
}
