package com.cydenex.datastore.rest.oauth;

/**
 * Told of each change of a client's token (null on logout), e.g. to keep it across restarts.
 */
public interface TokenSerializer {

	/**
	 * Called with null when the client logs out, so implementations must accept null.
	 */
	void serialize(Token token);
}
