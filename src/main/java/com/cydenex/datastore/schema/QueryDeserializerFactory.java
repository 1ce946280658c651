package com.cydenex.datastore.schema;

import com.google.gson.reflect.TypeToken;

/**
 * Makes the QueryDeserializer of a type, or null when the type is not its own.
 */
public interface QueryDeserializerFactory {

	<T> QueryDeserializer<T> create(TypeToken<T> type);
}
