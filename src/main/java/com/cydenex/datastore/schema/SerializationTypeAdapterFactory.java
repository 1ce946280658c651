/*
 * Runtime-retained annotation for types that carries a Gson TypeAdapterFactory class, defaulting
 * to ModelTypeAdapterFactory when no value is given.
 */
package com.cydenex.datastore.schema;

import com.google.gson.TypeAdapterFactory;
import com.cydenex.datastore.serialization.ModelTypeAdapterFactory;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = { ElementType.TYPE })
public @interface SerializationTypeAdapterFactory {

    public Class<? extends TypeAdapterFactory> value() default ModelTypeAdapterFactory.class;

}
