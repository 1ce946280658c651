package com.cydenex.datastore.rest.oauth;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.restlet.data.CharacterSet;
import org.restlet.data.Form;
import org.restlet.representation.Representation;

/**
 * Builder of a token endpoint request; the parameters are sent in the order given as an
 * application/x-www-form-urlencoded body, and null values are left out.
 */
public class OAuthRequest {

	/** The grant types; toString() is the grant_type value, e.g. client_credentials. */
	public enum GrantType {
		PASSWORD, CLIENT_CREDENTIALS, REFRESH_TOKEN;

		@Override
		public String toString() {
			return name().toLowerCase(Locale.US);
		}
	}

	private final Form form = new Form();

	public OAuthRequest grantType(GrantType grantType) {
		return addParameter("grant_type", grantType == null ? null : grantType.toString());
	}

	public OAuthRequest username(String username) {
		return addParameter("username", username);
	}

	public OAuthRequest password(String password) {
		return addParameter("password", password);
	}

	public OAuthRequest scope(String[] scope) {
		// Joined by single spaces, e.g. {read, write} gives "read write"; an empty array sends no
		// scope.
		return addParameter("scope", scope == null || scope.length == 0 ? null : StringUtils.join(scope, ' '));
	}

	public OAuthRequest audience(String audience) {
		return addParameter("audience", audience);
	}

	public OAuthRequest refreshToken(String refreshToken) {
		return addParameter("refresh_token", refreshToken);
	}

	public OAuthRequest addParameter(String name, String value) {
		if (value != null) {
			// The form keeps insertion order and allows repeats, so a name added twice is sent
			// twice.
			form.add(name, value);
		}
		return this;
	}

	public Representation toRepresentation() {
		// Encoded as UTF-8 form text.
		return form.getWebRepresentation(CharacterSet.UTF_8);
	}
}
