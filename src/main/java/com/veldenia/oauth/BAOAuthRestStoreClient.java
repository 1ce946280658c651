/*
 * Extends the OAuth REST store client so that each non-null token it is given is also written in
 * serialized form to the app's default shared preferences. Logging out removes the stored access
 * and refresh token entries. Both steps run after the superclass's own handling.
 */
package com.veldenia.oauth;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cydenex.datastore.rest.OAuthRestStoreClient;
import com.cydenex.datastore.rest.oauth.Token;

public class BAOAuthRestStoreClient extends OAuthRestStoreClient {

    public static final String KEY_MAC_ALGORITHM = "mac-algorithm";
    public static final String KEY_MAC_KEY = "mac-key";
    public static final String KEY_KEY_ID = "key-id";

    public static final String KEY_ACCESS_TOKEN = "access-token";
    public static final String KEY_REFRESH_TOKEN = "refresh-token";

    public static final String KEY_MEMORY_TOKEN = "memory-token";

    public BAOAuthRestStoreClient(Context context, String server, String oauthUrl) {
        super(context, server, oauthUrl);
    }

    public BAOAuthRestStoreClient(Context context, String server, String oauthUrl, Token token) {
        super(context, server, oauthUrl, token);
    }

    @Override
    public void setToken(Token token) {
        super.setToken(token);

        // A null token skips the write, so any value stored under KEY_MEMORY_TOKEN from an earlier
        // token stays in place.
        if (token != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString(KEY_MEMORY_TOKEN, token.serialize());
            // commit() writes synchronously on the calling thread, and its boolean result is not
            // checked.
            edit.commit();
        }
    }

    @Override
    protected void onLogout() {
        super.onLogout();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Putting null for a key removes that entry, so both keys are gone once this commit
        // completes.
        prefs.edit().putString(KEY_ACCESS_TOKEN, null).putString(KEY_REFRESH_TOKEN, null).commit();
    }
}
