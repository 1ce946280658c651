package com.cydenex.datastore.rest.oauth;

import android.util.Base64;

import com.cydenex.datastore.exception.NotAuthorizedException;

import java.io.IOException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Reference;
import org.restlet.data.Status;
import org.restlet.resource.ClientResource;
import org.restlet.resource.ResourceException;

/**
 * Client resource for requests protected by an OAuth token: sends "Authorization: Bearer <token>"
 * (or a MAC authenticator for a MAC token), nothing without a token. An error status throws with
 * the response body as the status description, e.g. "Not Found (404) - {"error":"..."}", or the
 * reason phrase when the body is empty; a 401 throws NotAuthorizedException so that the store
 * client can refresh the token.
 */
public class OAuthProtectedClientResource extends ClientResource {

	private final Token token;

	public OAuthProtectedClientResource(Reference reference, Token token) {
		super(reference);
		this.token = token;
	}

	@Override
	public Response handleOutbound(Request request) {
		if (token != null && token.getAccessToken() != null) {
			ChallengeResponse challenge;
			// MAC needs both a MacToken and token_type mac in any case; a MacToken typed otherwise
			// goes out as Bearer.
			if (token instanceof MacToken && Token.Type.typeOf(token.getTokenType()) == Token.Type.MAC) {
				challenge = new ChallengeResponse(OAuthChallengeScheme.HTTP_OAUTH_MAC);
				challenge.setRawValue(getMacAuthenticator((MacToken) token, request));
			}
			else {
				challenge = new ChallengeResponse(ChallengeScheme.HTTP_OAUTH_BEARER);
				challenge.setRawValue(token.getAccessToken());
			}
			request.setChallengeResponse(challenge);
		}
		return super.handleOutbound(request);
	}

	/**
	 * The MAC is the base64 HMAC (hmac-sha-1, else SHA-256) with the token's key over
	 * "ts\nMETHOD\npath[?query]\nhost\nport\n"; the access token goes along on first access only.
	 */
	private static String getMacAuthenticator(MacToken token, Request request) {
		MacChallengeResponse mac = new MacChallengeResponse();
		mac.setKeyId(token.getKeyId());
		// Seconds since the epoch, e.g. 1700000000123 ms gives 1700000000.
		mac.setTimestamp(System.currentTimeMillis() / 1000L);
		// The access token goes out once per token object; the flag is cleared before the MAC is
		// computed, so it stays cleared even if that fails.
		if (token.isFirstAccess()) {
			mac.setAccessToken(token.getAccessToken());
			token.setFirstAccess(false);
		}
		Reference ref = request.getResourceRef();
		// Without an explicit port the scheme's default is used, e.g. 443 for https, so the signed
		// text always holds a number.
		int port = ref.getHostPort() != -1 ? ref.getHostPort() : ref.getSchemeProtocol().getDefaultPort();
		// Example: GET of path /a, query b=1, host h, port 443 at ts 100 signs
		// "100\nGET\n/a?b=1\nh\n443\n".
		String text = mac.getTimestamp() + "\n" + request.getMethod() + "\n" + ref.getPath()
				+ (ref.getQuery() == null ? "" : "?" + ref.getQuery()) + "\n" + ref.getHostDomain() + "\n" + port + "\n";
		try {
			// Any other value, null included, selects HmacSHA256.
			String algorithm = "hmac-sha-1".equalsIgnoreCase(token.getMacAlgorithm()) ? "HmacSHA1" : "HmacSHA256";
			Mac hmac = Mac.getInstance(algorithm);
			// Key and text are both taken as UTF-8 bytes.
			hmac.init(new SecretKeySpec(token.getMacKey().getBytes("UTF-8"), algorithm));
			mac.setMac(Base64.encodeToString(hmac.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP));
		}
		catch (Exception ex) {
			// Any crypto failure surfaces as NotAuthorizedException, the same type as a 401.
			throw new NotAuthorizedException(ex);
		}
		return mac.getAuthenticator();
	}

	@Override
	public void doError(Status errorStatus) {
		String body = null;
		try {
			// An unreadable body is ignored, and the reason phrase is used instead.
			body = getResponseEntity() == null ? null : getResponseEntity().getText();
		}
		catch (IOException ignore) { }
		// Keeps the status code; only the description is replaced.
		Status status = new Status(errorStatus, body == null || body.trim().isEmpty() ? errorStatus.getReasonPhrase() : body.trim());
		// Checked before the generic throw; otherwise a 401 would arrive as a ResourceException
		// and the token would not be refreshed.
		if (errorStatus.getCode() == Status.CLIENT_ERROR_UNAUTHORIZED.getCode()) {
			throw new NotAuthorizedException(status.toString());
		}
		throw new ResourceException(status, getRequest(), getResponse());
	}
}
