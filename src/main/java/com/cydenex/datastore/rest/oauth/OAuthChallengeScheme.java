package com.cydenex.datastore.rest.oauth;

import org.restlet.data.ChallengeScheme;

/**
 * Challenge schemes for the OAuth 2.0 bearer and MAC token types.
 */
public final class OAuthChallengeScheme {

    /**
     * Challenge scheme for the OAuth 2.0 bearer token authentication.
     */
    public static final ChallengeScheme HTTP_OAUTH_BEARER = new ChallengeScheme(
            "HTTP_Bearer", "Bearer",
            "OAuth 2.0 bearer token authentication");

    /**
     * Challenge scheme for the OAuth 2.0 message authentication code authentication.
     */
    public static final ChallengeScheme HTTP_OAUTH_MAC = new ChallengeScheme(
    		"HTTP_MAC", "Mac",
            "OAuth 2.0 message authentication code authentication");
    
    private OAuthChallengeScheme() {
    }
}
