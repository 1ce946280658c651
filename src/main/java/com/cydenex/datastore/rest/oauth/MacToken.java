/*
 * Adds to a token its MAC key, key identifier, algorithm and first-access flag.
 */
package com.cydenex.datastore.rest.oauth;

public interface MacToken extends Token {

	public String getKeyId();
	
	public String getMacKey();
	
	public String getMacAlgorithm();
	
	public boolean isFirstAccess();
	
	public void setFirstAccess(boolean firstAccess);
}
