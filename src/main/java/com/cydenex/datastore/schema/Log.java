package com.cydenex.datastore.schema;

/**
 * Holder of the kinds of change a store logs; log rows themselves are models made by the store
 * helper.
 */
public final class Log {

	public enum Action {
		CREATE, UPDATE, DELETE
	}

	/**
	 * Never instantiated; the class only holds the Action enum.
	 */
	private Log() {
	}
}
