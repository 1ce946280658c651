package com.cydenex.datastore.rest.security;

import com.cydenex.datastore.exception.NotSupportedException;

import org.restlet.data.ChallengeScheme;
import org.restlet.data.Reference;
import org.restlet.resource.ClientResource;

/**
 * Client of an authorization endpoint that trades a user's credentials for an IdToken. This base
 * knows no protocol and refuses to log in; AccessTokenClientResource speaks OAuth.
 */
public class AuthClientResource extends ClientResource {

	private ChallengeScheme authenticationScheme;

	public AuthClientResource(Reference reference) {
		super(reference);
	}

	public void setAuthenticationScheme(ChallengeScheme scheme) {
		this.authenticationScheme = scheme;
	}

	public ChallengeScheme getAuthenticationScheme() {
		return authenticationScheme;
	}

	/** The audience sent for a resource endpoint: here the reference as it stands. */
	protected String getAudience(Reference reference) {
		// A null reference gives a null audience instead of an exception.
		return reference == null ? null : reference.toString();
	}

	public IdToken request(String username, String password, String audience) {
		// This base always refuses; a subclass that supports login overrides this method.
		throw new NotSupportedException("Login is not supported by " + getReference() + ".");
	}

	public IdToken request(String username, String password, Reference audience) {
		// Subclasses can change how a Reference becomes an audience by overriding getAudience
		// alone.
		return request(username, password, getAudience(audience));
	}
}
