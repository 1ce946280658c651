package com.cydenex.datastore.rest.oauth;

import com.cydenex.datastore.rest.security.RevokeClientResource;

import org.restlet.data.ChallengeScheme;
import org.restlet.data.MediaType;
import org.restlet.data.Reference;

/**
 * Revokes an OAuth access token (RFC 7009): POSTs token=...&token_type_hint=access_token as a
 * form, with Basic client authentication when client credentials are set.
 */
public class TokenRevokeClientResource extends RevokeClientResource {

	private final Token token;
	private String clientId;
	private String clientSecret;

	public TokenRevokeClientResource(Reference reference, Token token) {
		super(reference);
		this.token = token;
	}

	public void setClientCredentials(String clientId, String clientSecret) {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
	}

	/** Does nothing without a token; an error status throws a ResourceException. */
	@Override
	public void revoke() {
		if (token == null) {
			return;
		}
		if (clientId != null) {
			// Basic credentials are set only when a client id is present.
			setChallengeResponse(ChallengeScheme.HTTP_BASIC, clientId, clientSecret);
		}
		try {
			// token is sent before token_type_hint, since OAuthRequest keeps insertion order.
			post(new OAuthRequest().addParameter("token", token.getAccessToken())
					.addParameter("token_type_hint", "access_token").toRepresentation(), MediaType.APPLICATION_JSON);
		}
		finally {
			// Released in finally, so the resource is freed whether the post succeeds or throws.
			release();
		}
	}
}
