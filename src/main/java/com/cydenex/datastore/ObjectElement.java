/*
 * Abstract object element addressed by member paths. The single-name get wraps the name in a
 * one-element path, so both forms share one lookup. The typed set overloads let each
 * implementation choose how dates, files and nested elements are encoded.
 */
package com.cydenex.datastore;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * An element with named members. A missing member gives null; a member that holds null gives
 * NullElement.INSTANCE.
 */
public abstract class ObjectElement extends DataElement {

	public abstract boolean has(List<String> memberPath);

	public abstract DataElement get(List<String> memberPath);

	public DataElement get(String name) {
		return get(Collections.singletonList(name));
	}

	public abstract String[] allKeys();

	public abstract void set(String property, String value);

	public abstract void set(String property, Number value);

	public abstract void set(String property, Boolean value);

	public abstract void set(String property, Character value);

	public abstract void set(String property, Date value);

	public abstract void set(String property, File value);

	public abstract void set(String property, DataElement element);
}
