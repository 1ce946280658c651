package com.veldenia.Controller;

/**
 * This interface only contain the basic method for the data source.
 * <p> {@link #connect} establish connection for the data connector <p> {@link #disconnect} disconnect the data connector
 */

public interface DataConnector {
	/**
	 * DataStore calls this from its constructor, so it runs once for each new store.
	 */
	public void connect();

	public void disconnect();
}
