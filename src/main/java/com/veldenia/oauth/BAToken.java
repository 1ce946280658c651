/*
 * Fixed-value Token that returns the access token, refresh token and expiry flag passed to its
 * constructor. It always reports the type "Bearer" and an empty scope, and serializes to null.
 */
package com.veldenia.oauth;

import com.cydenex.datastore.rest.oauth.Token;

public class BAToken implements Token {

    private String[] scope;
    private String accessToken;
    private String tokenType;
    private String refreshToken;
    private boolean expired;

    /**
     * The expired flag is taken as given and is never recomputed afterwards.
     */
    public BAToken(String accessToken, String refreshToken, boolean isExpired) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        expired = isExpired;
    }

    @Override
    public String getAccessToken() {
        return accessToken;
    }

    @Override
    public String getTokenType() {
        return "Bearer";
    }

    @Override
    public String getRefreshToken() {
        return refreshToken;
    }

    @Override
    public boolean isExpired() {
        return expired;
    }

    @Override
    public String serialize() {
        return null;
    }

    @Override
    public String[] getScope() {
        return new String[0];
    }
}
