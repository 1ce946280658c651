/*
 * Holds an OAuth token's fields as claims in a JWT claims set, so each getter reads one named
 * claim and yields null or false when it is absent. deserialize(Representation) copies every
 * top-level field of a JSON token reply into claims, marks the token as first access, and sets the
 * issue, not-before and expiry times from expires_in. serialize writes the claims as an unsigned
 * plain JWT, and deserialize(String) reads that form back. Because the constructor is private,
 * instances come only from the two deserialize methods.
 */
package com.cydenex.datastore.rest.oauth;

import android.util.Log;

import com.cydenex.datastore.rest.security.IdToken;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.PlainJWT;

import java.io.IOException;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;

public final class MemoryToken implements MacToken, IdToken {
	
	private static final String TAG = MemoryToken.class.getSimpleName();
	/**
	 * Converts expires_in seconds to milliseconds, e.g. 3600 gives an expiry 3,600,000 ms after
	 * now.
	 */
	private static final long UNIT_MULTIPLIER = 1000L; // expires_in unit is sec
	private static final String FIRST_ACCESS_CLAIM = "fac";
	
	private JWTClaimsSet claims;
	
	private MemoryToken() {}
	
	private String getClaimAsString(String name) {
		String result = null;
		if (claims != null) {
			Object obj = claims.getClaim(name);
			result = obj == null ? null : obj.toString();
		}
		return result;
	}
	
	private boolean getClaimAsBoolean(String name) {
		boolean result = false;
		if (claims != null) {
			Object obj = claims.getClaim(name);
			// Parses the claim's text, so Boolean true or the string "true" in any case gives true
			// and anything else false.
			result = obj == null ? false : Boolean.parseBoolean(obj.toString());
		}
		return result;
	}
	
	@Override
	public String getAccessToken() {
		return getClaimAsString("access_token");
	}
	
	@Override
	public String getTokenType() {
		return getClaimAsString("token_type");
	}
	
	@Override
	public String getRefreshToken() {
		return getClaimAsString("refresh_token");
	}
	
	@Override
	public boolean isExpired() {
		boolean result = true;
		if (claims != null) {
			Date expiration = claims.getExpirationTime();
			// Missing claims or a missing expiry count as expired, and so does an expiry equal to
			// the current time.
			result = expiration == null ? true : System.currentTimeMillis() >= expiration.getTime() ? true : false;
		}
		return result;
	}
	
	@Override
	public String[] getScope() {
		String scope = getClaimAsString("scope");
		// Splits on spaces, e.g. "read write" gives {"read", "write"}; an absent claim gives an
		// empty array.
		return scope != null ? StringUtils.split(scope, ' ') : new String[0];
	}
	
	@Override
	public String getMacKey() {
		return getClaimAsString("mac_key");
	}
	
	@Override
	public String getMacAlgorithm() {
		return getClaimAsString("mac_algorithm");
	}

	@Override
	public String getKeyId() {
		return getClaimAsString("kid");
	}
	
	@Override
	public String getIdToken() {
		return getClaimAsString("id_token");
	}
	
	@Override
	public boolean isFirstAccess() {
		return getClaimAsBoolean(FIRST_ACCESS_CLAIM);
	}
	
	@Override
	public void setFirstAccess(boolean firstAccess) {
		// Does nothing when there are no claims.
		if (claims != null) {
			claims.setClaim(FIRST_ACCESS_CLAIM, firstAccess);
		}
	}
	
	@Override
	public String serialize() {
		PlainJWT jwt = new PlainJWT(claims);
		return jwt.serialize();
	}
	
	public static Token deserialize(String s) {
		Token result = null;
		try {
			MemoryToken token = new MemoryToken();
			PlainJWT jwt = PlainJWT.parse(s);
			// A malformed string is swallowed and yields null.
			token.claims = new JWTClaimsSet(jwt.getJWTClaimsSet());
			result = token;
		}
		catch (Exception ignore) {}
		return result;
	}
	
	public static MemoryToken deserialize(Representation representation) {
		MemoryToken result = null;
		try {
			JsonRepresentation json = new JsonRepresentation(representation);
			JSONObject object = json.getJsonObject();
			// An empty object yields null names, so the loop throws and the method logs and
			// returns null.
			JSONArray array = object.names();
			MemoryToken token = new MemoryToken();
			token.claims = new JWTClaimsSet();
			for (int i = 0; i < array.length(); i++) {
				token.claims.setCustomClaim(array.getString(i), object.get(array.getString(i)));
			}
			// Overwrites any "fac" field the server sent.
			token.claims.setCustomClaim(FIRST_ACCESS_CLAIM, true);
			token.claims.setIssueTime(new Date());
			token.claims.setNotBeforeTime(new Date());
			// A missing or non-numeric expires_in throws here, so no token is returned.
			token.claims.setExpirationTime(new Date(new Date().getTime() + (UNIT_MULTIPLIER * object.getLong("expires_in"))));
			result = token;
		}
		catch (Exception ex) {
			Log.e(TAG, "Failed to deserialize a Representation to a token.", ex);
		}
		finally {
			if (representation != null) {
				try {
					// Runs in finally so the reply body is consumed whether or not parsing
					// succeeded.
					representation.exhaust();
				}
				catch (IOException ex) {
					Log.e(TAG, "Cannot exhaust a representation", ex);
				}
			}
		}
		return result;
	}
}
