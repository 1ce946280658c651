package com.cydenex.datastore.schema;

import java.lang.reflect.Type;

/**
 * Turns a query value (often a String) into a value of the column's type.
 */
public interface QueryDeserializer<T> {

	/**
	 * type is the column's Java type, so one deserializer can serve several types.
	 */
	T deserialize(Object value, Type type) throws Exception;
}
