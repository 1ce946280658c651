/*
 * Base data source whose constructor stores a normalised source name and then calls connect, which
 * calls read. read, query, clear and constructObject do nothing here and are left for subclasses
 * to override.
 */
package com.veldenia.Controller;

public class DataStore<T>implements DataConnector {
	public String dataSource;

	public DataStore(String dataSrc) {
		// email address replace with safe characters
		if (dataSrc.contains("@")) {
			String path = dataSrc;
			path = path.replace("@", "_");
			dataSource = path;
		}else {
			dataSource = dataSrc;
		}
		connect();
	}

	@Override
	public void connect() {
		read();
	}

	@Override
	public void disconnect() {
		clear();
	}

	protected void read() {

	}

	protected void query() {

	}

	protected void clear() {

	}
	
	public void constructObject(String cls) {

	}

}
