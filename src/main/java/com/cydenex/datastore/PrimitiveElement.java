/*
 * Abstract primitive element with type tests and a conversion to each Java value type. It
 * redeclares the DataElement conversions as abstract, so each concrete subclass must supply them
 * instead of inheriting the base versions, which only cast to PrimitiveElement and call back in.
 */
package com.cydenex.datastore;

/**
 * A single string, number, boolean or character value.
 */
public abstract class PrimitiveElement extends DataElement {

	/** The primitive types and their boxed forms. */
	protected static final Class<?>[] PRIMITIVE_TYPES = { int.class, long.class, short.class,
		float.class, double.class, byte.class, boolean.class, char.class, Integer.class, Long.class,
		Short.class, Float.class, Double.class, Byte.class, Boolean.class, Character.class };

	public abstract boolean isString();

	public abstract boolean isNumber();

	public abstract boolean isBoolean();

	public abstract boolean valueAsBoolean();

	public abstract Number valueAsNumber();

	@Override
	public abstract String valueAsString();

	public abstract double valueAsDouble();

	@Override
	public abstract float valueAsFloat();

	@Override
	public abstract long valueAsLong();

	@Override
	public abstract int valueAsInt();

	public abstract byte valueAsByte();

	public abstract char valueAsCharacter();
}
