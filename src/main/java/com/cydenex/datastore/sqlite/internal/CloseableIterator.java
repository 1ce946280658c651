package com.cydenex.datastore.sqlite.internal;

import java.util.Iterator;

/**
 * An iterator over store results that can hold a database cursor; close() releases it.
 */
public interface CloseableIterator<T> extends Iterator<T> {

	/**
	 * Callers must close even when they stop before the end.
	 */
	void close() throws Exception;
}
