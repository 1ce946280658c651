package com.cydenex.datastore.rest.oauth;

import java.util.Locale;

/**
 * An OAuth access token as the store clients use it.
 */
public interface Token {

	/** Token types; toString() is the token_type value, e.g. bearer. */
	enum Type {
		BEARER, MAC;

		/** The type named by the text, case ignored; null when none matches. */
		public static Type typeOf(String text) {
			for (Type type : values()) {
				// Null text matches nothing, since equalsIgnoreCase gives false for null.
				if (type.name().equalsIgnoreCase(text)) {
					return type;
				}
			}
			return null;
		}

		@Override
		public String toString() {
			// Locale.US keeps the result plain ASCII under any default locale.
			return name().toLowerCase(Locale.US);
		}
	}

	String getAccessToken();

	String getTokenType();

	String getRefreshToken();

	boolean isExpired();

	String serialize();

	String[] getScope();
}
