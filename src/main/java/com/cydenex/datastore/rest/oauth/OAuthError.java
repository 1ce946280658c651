/*
 * Lists the OAuth error codes, each with the lowercase string it is sent as; toString returns that
 * string and fromString maps one back.
 */
package com.cydenex.datastore.rest.oauth;

public enum OAuthError {
		
	ACCESS_DENIED("access_denied"),
	INVALID_REQUEST("invalid_request"),
	INVALID_CLIENT("invalid_client"),
	INVALID_GRANT("invalid_grant"),
	UNAUTHORIZED_CLIENT("unauthorized_client"),
	UNSUPPORTED_GRANT_TYPE("unsupported_grant_type"),
	UNSUPPORTED_RESPONSE_TYPE("unsupported_response_type"),
	INVALID_SCOPE("invalid_scope"),
	SERVER_ERROR("server_error"),
	TEMPORARY_UNAVAILABLE("temporarily_unavailable");
	
	private String name;

	private OAuthError(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * Matching ignores case, and null or unknown values map to SERVER_ERROR, e.g. "INVALID_GRANT"
	 * gives INVALID_GRANT and "foo" gives SERVER_ERROR.
	 */
	public static OAuthError fromString(String value) {
		if (value != null) {
			for (OAuthError error : OAuthError.values()) {
				if (error.name.equalsIgnoreCase(value)) {
					return error;
				}
			}
		}
		return SERVER_ERROR;
	}

}
