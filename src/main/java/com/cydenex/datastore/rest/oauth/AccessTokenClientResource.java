/*
 * Requests OAuth tokens from an authorization server and turns each JSON reply into a MemoryToken.
 * Every request overload builds an OAuthRequest for its grant (client credentials, password or
 * refresh token) and hands it to post(OAuthRequest). That method attaches the client id and
 * secret, either as form parameters or as a challenge response under the authentication scheme,
 * then sends through post(Representation) and handle, which allow only POST. doError turns a JSON
 * error body into an OAuthException. post reads the credential fields at call time, so
 * setClientCredentials must come before any request.
 */
package com.cydenex.datastore.rest.oauth;

import com.cydenex.datastore.rest.security.AuthClientResource;
import com.cydenex.datastore.rest.security.IdToken;

import java.net.URI;

import org.restlet.data.ChallengeScheme;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Preference;
import org.restlet.data.Reference;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

public class AccessTokenClientResource extends AuthClientResource {

	private String clientId;
	private String clientSecret;
	/**
	 * Token type sent with password grants when the caller gives none; the setter maps null back
	 * to BEARER.
	 */
	private Token.Type defaultTokenType = Token.Type.BEARER;
	/**
	 * HTTP Basic by default; setting null makes post send the credentials as client_id and
	 * client_secret form parameters instead.
	 */
	private ChallengeScheme authenticationScheme = ChallengeScheme.HTTP_BASIC;
	
	public AccessTokenClientResource(Reference authRef) {
		super(authRef);
	}
	
	public AccessTokenClientResource(URI authUri) {
		this(new Reference(authUri));
	}
	
	public void setClientCredentials(String client, String secret) {
		this.clientId = client;
		this.clientSecret = secret;
	}
	
	@Override
	public void setAuthenticationScheme(ChallengeScheme scheme) {
		this.authenticationScheme = scheme;
	}
	
	@Override
	public ChallengeScheme getAuthenticationScheme() {
		return authenticationScheme;
	}
	
	public void setDefaultTokenType(Token.Type tokenType) {
		this.defaultTokenType = tokenType == null ? Token.Type.BEARER : tokenType;
	}
	
	public Token.Type getDefaultTokenType() {
		return defaultTokenType;
	}
	
	// get an audience (actually a resource origin) from a reference
	@Override
	protected String getAudience(Reference aud) {
		String result = null;
		if (aud != null) {
			result = aud.getHostIdentifier();
			if (aud.getPath() != null) {
				result += aud.getPath();
			}
			if (aud.getQuery() != null) {
				if (result.endsWith("/")) {
					result = result.substring(0, result.length() - 1);
				}
				result += '?' + aud.getQuery();
			}
		}
		return result;
	}
	
	// request a token from the authorization server using the client credentials grant
	public Token request(String audience) {
		OAuthRequest request = new OAuthRequest().grantType(OAuthRequest.GrantType.CLIENT_CREDENTIALS);
		request.audience(audience);
		return post(request);
	}
	
	public Token request(Reference audience) {
		return request(getAudience(audience));
	}
	
	@Override
	public IdToken request(String username, String password, String audience) {
		Token token = request(username, password, null, audience);
		// post returns the MemoryToken from deserialize, which implements IdToken, so null here
		// means the reply could not be deserialized.
		return token instanceof IdToken ? (IdToken)token : null;
	}

	public Token request(String username, String password, String[] scope, Reference audience) {
		return request(username, password, scope, getAudience(audience));
	}
	
	public Token request(String username, String password, String[] scope, String audience) {
		return request(username, password, scope, audience, getDefaultTokenType());
	}
	
	public Token request(String username, String password, String[] scope, String audience, Token.Type tokenType) {
		// A null type falls back to the default, and its toString value is sent as the token_type
		// parameter.
		Token.Type type = tokenType == null ? getDefaultTokenType() : tokenType;
		OAuthRequest request = new OAuthRequest()
				.grantType(OAuthRequest.GrantType.PASSWORD)
				.username(username)
				.password(password)
				.scope(scope)
				.audience(audience)
				.addParameter("token_type", type.toString());
		return post(request);
	}
	
	public Token refresh(Token token) {
		// Fails with 400 before any request is sent.
		if (token == null) {
			throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST, "No token to refresh.");
		}
		OAuthRequest request = new OAuthRequest()
				.grantType(OAuthRequest.GrantType.REFRESH_TOKEN)
				.refreshToken(token.getRefreshToken());
		return post(request);
	}
	
	public Token post(OAuthRequest request) throws ResourceException {
		if (request == null) {
			throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST, "No parameter is supplied.");
		}
		// A null scheme puts the credentials in the request body; otherwise they go in the
		// challenge response under the scheme.
		if (getAuthenticationScheme() == null) {
			request.addParameter("client_id", clientId);
			request.addParameter("client_secret", clientSecret);
		}
		else {
			setChallengeResponse(getAuthenticationScheme(), clientId, clientSecret);
		}
		// Asks for JSON because MemoryToken.deserialize reads the reply as a JSON object.
		getClientInfo().getAcceptedMediaTypes().add(new Preference<MediaType>(MediaType.APPLICATION_JSON));
		Representation input = request.toRepresentation();
		Representation output = post(input);
		// Null when the reply is not a JSON object or lacks a numeric expires_in, since
		// deserialize logs the failure and returns null.
		return MemoryToken.deserialize(output);
	}
	
	@Override
	public Representation post(Representation entity) throws ResourceException {
		return handle(Method.POST, entity, MediaType.APPLICATION_JSON);
	}
	
	@Override
	protected <T> T handle(Method method, Object entity, Class<T> resultClass) throws ResourceException {
		// force to use the POST method
		if (!Method.POST.equals(method)) {
			throw new ResourceException(Status.SERVER_ERROR_NOT_IMPLEMENTED,
					"Token requests should be made using 'application/x-www-form-urlencoded' format.");
		}
		return super.handle(method, entity, resultClass);
	}
	
	@Override
	public void doError(Status errorStatus) {
		Representation representation = getResponse().getEntity();
		// Only JSON error bodies are parsed; if no OAuthException can be read, default error
		// handling runs.
		if (representation != null && MediaType.APPLICATION_JSON.equals(representation.getMediaType())) {
			OAuthException exception = OAuthException.fromRepresentation(representation);
			if (exception != null) {
				throw exception;
			}
		}
		super.doError(errorStatus);
	}
}
