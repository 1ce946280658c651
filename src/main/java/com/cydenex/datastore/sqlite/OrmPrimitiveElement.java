/*
 * Holds one value and answers the type checks by instanceof. Each conversion uses the value
 * directly when its type matches and otherwise parses its String.valueOf text.
 */
package com.cydenex.datastore.sqlite;

import com.google.gson.Gson;
import com.cydenex.datastore.PrimitiveElement;

import java.math.BigDecimal;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;

/**
 * A column value or a count: a Number, String, Boolean or Character. Text is parsed when a
 * number or boolean is asked for.
 */
public class OrmPrimitiveElement extends PrimitiveElement {

	private final Object value;

	public OrmPrimitiveElement(Object value) {
		this.value = value;
	}

	@Override
	public boolean isString() {
		// A Character counts as a string, so it is not reported as a number or a boolean.
		return value instanceof String || value instanceof Character;
	}

	@Override
	public boolean isNumber() {
		return value instanceof Number;
	}

	@Override
	public boolean isBoolean() {
		return value instanceof Boolean;
	}

	@Override
	public boolean valueAsBoolean() {
		// Any text other than "true", in any case, gives false, so the number 1 gives false.
		return isBoolean() ? (Boolean) value : Boolean.parseBoolean(valueAsString());
	}

	@Override
	public Number valueAsNumber() {
		// Text is trimmed and parsed as a BigDecimal: " 12.50 " gives 12.50, and "abc" throws
		// NumberFormatException.
		return isNumber() ? (Number) value : new BigDecimal(valueAsString().trim());
	}

	@Override
	public String valueAsString() {
		// A null value gives the text "null".
		return String.valueOf(value);
	}

	@Override
	public double valueAsDouble() {
		return valueAsNumber().doubleValue();
	}

	@Override
	public float valueAsFloat() {
		return valueAsNumber().floatValue();
	}

	@Override
	public long valueAsLong() {
		// Narrowing drops the fraction: 3.9 gives 3.
		return valueAsNumber().longValue();
	}

	@Override
	public int valueAsInt() {
		return valueAsNumber().intValue();
	}

	@Override
	public byte valueAsByte() {
		// Values outside the byte range wrap around: 300 gives 44.
		return valueAsNumber().byteValue();
	}

	@Override
	public char valueAsCharacter() {
		// Empty text throws StringIndexOutOfBoundsException.
		return value instanceof Character ? (Character) value : valueAsString().charAt(0);
	}

	@Override
	public String toJson() {
		// Gson quotes strings and characters and writes a null value as null.
		return new Gson().toJson(value);
	}

	@Override
	public Representation toRepresentation() {
		return new StringRepresentation(toJson(), MediaType.APPLICATION_JSON);
	}
}
