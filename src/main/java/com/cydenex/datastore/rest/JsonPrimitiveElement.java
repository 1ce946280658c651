/*
 * Primitive element over a Gson JsonPrimitive, with each type test and conversion delegated to the
 * primitive. Gson converts between forms where it can, so the string "12" reads as int 12, while
 * non-numeric text throws NumberFormatException.
 */
package com.cydenex.datastore.rest;

import com.google.gson.JsonPrimitive;
import com.cydenex.datastore.PrimitiveElement;
import com.cydenex.datastore.representation.GsonRepresentation;

import org.restlet.representation.Representation;

/**
 * A primitive element over a Gson JsonPrimitive (string, number or boolean).
 */
public class JsonPrimitiveElement extends PrimitiveElement implements JsonDataElement {

	private final JsonPrimitive data;

	public JsonPrimitiveElement(JsonPrimitive data) {
		this.data = data;
	}

	@Override
	public JsonPrimitive getData() {
		return data;
	}

	@Override
	public boolean isString() {
		return data.isString();
	}

	@Override
	public boolean isNumber() {
		return data.isNumber();
	}

	@Override
	public boolean isBoolean() {
		return data.isBoolean();
	}

	@Override
	public boolean valueAsBoolean() {
		// For a string primitive Gson parses the text, so any text other than "true", ignoring
		// case, gives false.
		return data.getAsBoolean();
	}

	@Override
	public Number valueAsNumber() {
		return data.getAsNumber();
	}

	@Override
	public String valueAsString() {
		return data.getAsString();
	}

	@Override
	public double valueAsDouble() {
		return data.getAsDouble();
	}

	@Override
	public float valueAsFloat() {
		return data.getAsFloat();
	}

	@Override
	public long valueAsLong() {
		return data.getAsLong();
	}

	@Override
	public int valueAsInt() {
		return data.getAsInt();
	}

	@Override
	public byte valueAsByte() {
		return data.getAsByte();
	}

	@Override
	public char valueAsCharacter() {
		// Takes the first character of the text form: the number 42 gives '4', and an empty string
		// throws StringIndexOutOfBoundsException.
		return data.getAsString().charAt(0);
	}

	@Override
	public String toJson() {
		// The JSON text keeps quotes and escapes, so the string x renders as "x", whereas
		// valueAsString gives x.
		return data.toString();
	}

	@Override
	public Representation toRepresentation() {
		return new GsonRepresentation(data);
	}

	@Override
	public String toString() {
		return toJson();
	}
}
