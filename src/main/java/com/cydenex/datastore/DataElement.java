package com.cydenex.datastore;

import org.restlet.representation.Representation;

/**
 * Base of the element model that every store hands back: an object, an array, a primitive or null.
 * The asX casts give null when the element is of another kind.
 */
public abstract class DataElement {

	/**
	 * At most one of the four kind tests holds, since the kinds are sibling subclasses.
	 */
	public boolean isObject() {
		return this instanceof ObjectElement;
	}

	public boolean isArray() {
		return this instanceof ArrayElement;
	}

	public boolean isPrimitive() {
		return this instanceof PrimitiveElement;
	}

	public boolean isNull() {
		return this instanceof NullElement;
	}

	public ObjectElement asObjectElement() {
		return isObject() ? (ObjectElement) this : null;
	}

	public ArrayElement asArrayElement() {
		return isArray() ? (ArrayElement) this : null;
	}

	public PrimitiveElement asPrimitiveElement() {
		return isPrimitive() ? (PrimitiveElement) this : null;
	}

	/**
	 * Precondition: the element is primitive. For any other kind asPrimitiveElement() gives null,
	 * so this and the other valueAs methods throw NullPointerException.
	 */
	public String valueAsString() {
		return asPrimitiveElement().valueAsString();
	}

	public int valueAsInt() {
		return asPrimitiveElement().valueAsInt();
	}

	public long valueAsLong() {
		return asPrimitiveElement().valueAsLong();
	}

	public float valueAsFloat() {
		return asPrimitiveElement().valueAsFloat();
	}

	public abstract String toJson();

	public abstract Representation toRepresentation();
}
