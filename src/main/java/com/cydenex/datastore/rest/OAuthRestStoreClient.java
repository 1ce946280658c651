package com.cydenex.datastore.rest;

import android.content.Context;

import com.google.common.base.Objects;
import com.google.common.util.concurrent.ExecutionList;
import com.google.common.util.concurrent.MoreExecutors;
import com.cydenex.datastore.callback.RestCallback;
import com.cydenex.datastore.exception.NotAuthorizedException;
import com.cydenex.datastore.rest.oauth.AccessTokenClientResource;
import com.cydenex.datastore.rest.oauth.MacToken;
import com.cydenex.datastore.rest.oauth.OAuthProtectedClientResource;
import com.cydenex.datastore.rest.oauth.Token;
import com.cydenex.datastore.rest.oauth.TokenRevokeClientResource;
import com.cydenex.datastore.rest.oauth.TokenSerializer;
import com.cydenex.datastore.rest.security.AuthClientResource;
import com.cydenex.datastore.rest.security.IdToken;
import com.cydenex.datastore.rest.security.RevokeClientResource;

import java.util.List;
import java.util.concurrent.ExecutorService;

import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Reference;
import org.restlet.data.Header;
import org.restlet.representation.Representation;
import org.restlet.resource.ClientResource;

/**
 * The OAuthRestStoreClient is a store client that understands how to authorize with
 * an OAuth authorization system, refreshing or requesting tokens when a request
 * is not authorized.
 * 
 */
public class OAuthRestStoreClient extends RestStoreClient {

    
    /** Private Members */
    private OAuthClient client;
    
    /**
     * Only changed through setToken, which also serializes a changed token and keeps tokenType in
     * step with it.
     */
    private Token token;
    
    /**
     * Guards token fetches so only one refresh or request runs at a time; other failed requests
     * are buffered meanwhile.
     */
    private volatile boolean requestingToken;
    
    private volatile Token.Type tokenType;
    
    private TokenSerializer tokenSerializer;
    
    /**
     * Replaced by a fresh list after each execute, because an ExecutionList runs its listeners
     * once and anything added after execute runs immediately.
     */
    private volatile ExecutionList executionList;
    
    
    
    /**
     * Creates a new OAuthRestStoreClient.
     */
    public OAuthRestStoreClient(Context context, String endpoint, String authEndpoint) {
        this(context, endpoint, authEndpoint, null);
    }
    
    /**
     * Creates a new OAuthRestStoreClient with a pre-allocated security token.
     */
    public OAuthRestStoreClient(Context context, String endpoint, String authEndpoint, Token token) {
        this(context, endpoint, authEndpoint, null, token);
    }
    
    /**
     * Creates a new OAuthRestStoreClient with a pre-allocated security token.  Endpoints
     * without a trailing slash get one appended.
     */
    public OAuthRestStoreClient(Context context, String endpoint, String authEndpoint, String revokeTokenEndpoint, Token token) {
        this(context, 
             new Reference((endpoint != null && !endpoint.endsWith("/") ? endpoint + "/": endpoint)),
             new Reference((authEndpoint != null && !authEndpoint.endsWith("/") ? authEndpoint + "/" : authEndpoint)),
             new Reference((revokeTokenEndpoint != null && !revokeTokenEndpoint.endsWith("/") ? revokeTokenEndpoint + "/" : revokeTokenEndpoint)),
             token);
    }
    
    /**
     * Creates a new OAuthRestStoreClient without a revoke endpoint or token.
     */
    public OAuthRestStoreClient(Context context, Reference endpoint, Reference authEndpoint) {
        this(context, endpoint, authEndpoint, (Reference)null);
    }
    
    /**
     * Creates a new OAuthRestStoreClient with all the configuration necessary.
     */
    public OAuthRestStoreClient(Context context, Reference endpoint, Reference authEndpoint, Reference revokeTokenEndpoint) {
        this(context, endpoint, authEndpoint, revokeTokenEndpoint, null);
    }
    
    /**
     * Creates a new OAuthRestStoreClient with all the configuration necessary.
     */
    public OAuthRestStoreClient(Context context, Reference endpoint, Reference authEndpoint, Token token) {
        this(context, endpoint, authEndpoint, null, token);
    }
    
    /**
     * Creates a new OAuthRestStoreClient with all the configuration necessary.
     */
    public OAuthRestStoreClient(Context context, Reference endpoint, Reference authEndpoint, Reference revokeTokenEndpoint, Token token) {
        this(context, endpoint, authEndpoint, revokeTokenEndpoint, token, null);
    }
    
    /**
     * Creates a new OAuthRestStoreClient with all the configuration necessary.
     */
    public OAuthRestStoreClient(Context context, Reference endpoint, 
                           Reference authEndpoint, Reference revokeTokenEndpoint,
                           Token token, ExecutorService executor) {
        // The executor may be null here and is handed to the superclass as given.
        super(context, endpoint, authEndpoint, revokeTokenEndpoint, executor);
        
        // setToken runs before the execution list exists; it does not touch the list, so this
        // order is fine, and with a null token it only stores null.
        this.setToken(token);
        this.executionList = new ExecutionList();
    }
    
    /**
     * Fires the registered callbacks in the execution list.  This should be done
     * once the authorization system responds.
     */
    protected synchronized void executePendingRequests() {
        // Running the list and swapping in a new one happen under the same lock as
        // addPendingRequest, so a request is never added to a list that has already run without
        // being seen.
        this.executionList.execute();
        this.executionList = new ExecutionList();
    }
    
    /**
     * Enqueues an pending callback command and executes it later.  This allows us to 
     * queue up outstanding requests and run them when we have a valid token.
     */
    protected synchronized void addPendingRequest(final OAuthRestRequest request) {
        // The list is null only during construction; a request added then is dropped.
        if(this.executionList != null) {
            this.executionList.add(new Runnable() {
                @Override
                public void run() {
                    // Replays through request, so a second authorization failure comes back to
                    // onAuthorizationFailed with triedRefreshToken already set and is failed
                    // rather than retried.
                    OAuthRestStoreClient.this.request(request);
                }
            }, MoreExecutors.directExecutor());
        }
    }
    
    /**
     * Sets the token serializer, which is used to serialize the token when it changes.
     */
    public synchronized void setTokenSerializer(TokenSerializer tokenSerializer) {
        this.tokenSerializer = tokenSerializer;
    }
    
    /**
     * Gets the token serializer.
     */
    public synchronized TokenSerializer getTokenSerializer() {
        return this.tokenSerializer;
    }
    
    /**
     * Returns whether the client is currently requesting a token.  If the token is
     * currently being retrieved, the client will buffer requests until it has been 
     * received.
     */
    protected synchronized boolean isRequestingToken() {
        return this.requestingToken;
    }
    
    /**
     * Sets whether we are currently requesting a token from the authentication server.
     */
    protected synchronized void setIsRequestingToken(boolean requestingToken) {
        this.requestingToken = requestingToken;
    }
    
    /**
     * Sets the security token for this client.
     */
    public synchronized void setToken(Token token) {
        // The serializer is told about every change of token: the first one obtained, a refreshed
        // one, and the change to null on logout.
        if(!Objects.equal(this.token, token) && 
            this.getTokenSerializer() != null) {
            this.getTokenSerializer().serialize(token);
            
        }
        this.token = token;
        
        // A null token keeps the previous tokenType so later auth requests still ask for the same
        // type.
        if(token != null) {
            // if the token is set, make sure our tokenType follows especially
            // if in the serialized case of the MacToken
            this.setTokenType(Token.Type.typeOf(token.getTokenType()));
        }
    }
    
    public synchronized Token getToken() {
        return this.token;
    }
    
    /**
     * The type of token type we want to use for requests that do not explicitly use
     * it in the request.
     */
    public synchronized void setTokenType(Token.Type tokenType) {
        this.tokenType = tokenType;
    }
    
    /**
     * Gets the type of token to use with the request.
     */
    protected synchronized Token.Type getTokenType() {
        return this.tokenType;
    }
    
    /**
     * Sets the client credentials.
     * @param clientId  The client id
     * @param clientSecret The client secret
     */
    public void setClientCredentials(String clientId, String clientSecret) {
        this.client = new OAuthClient(clientId, clientSecret);
    }
    
    /**
     * Gets the client implementation for OAuth.
     */
    protected OAuthClient getClient() {
        return this.client;
    }
    
    /**
     * Gets a client resource with a Token type set, which will be used for protected 
     * requests.
     */
    @Override
    protected ClientResource getClientResource(RestRequest request) {
        // Each call builds a new resource carrying the token current at that moment, so a replaced
        // token is used by retried requests.
        return new OAuthProtectedClientResource((request == null ? null : request.getReference()), getToken());
    }
    
    /**
     * Gets the client used for authentication.
     */
    @Override
    protected AuthClientResource getAuthClientResource() {
        // A new resource is built per call so it picks up the current token type and client
        // credentials.
        AccessTokenClientResource clientResource = new AccessTokenClientResource(getAuthEndpointRef());
        clientResource.setDefaultTokenType(this.getTokenType());
        if(this.getClient() != null) {
            clientResource.setClientCredentials(this.getClient().getId(), this.getClient().getSecret());
        }
        
        return clientResource;
    }
    
    /**
     * Gets the client used for token revocation.
     */
    @Override
    protected RevokeClientResource getRevokeClientResource() {
        // Carries the current token, so revoking must happen before logout clears it.
        TokenRevokeClientResource clientResource = new TokenRevokeClientResource(getRevokeEndpointRef(),this.getToken());
        if(this.getClient() != null) {
            clientResource.setClientCredentials(this.getClient().getId(), this.getClient().getSecret());
        }
        return clientResource;
    }
    
    
    /**
     * When an authorization error occurs, we try to refresh the token.  If the token
     * cannot be refreshed, then the original failure occurs and then we continue 
     * execution. If there is no authorization endpoint established, the request
     * simply fails.
     */
    @Override
    protected void onAuthorizationFailed(RestRequest request, NotAuthorizedException error) {
        OAuthRestRequest oauthRequest = null;
        // if we've already run this OAuthRequest before, we don't want to keep trying
        // to refresh the token.. it needs credentials or this is a legitimately denied request
        if(request instanceof OAuthRestRequest) {
            // we've already run this request, we won't try for another token.
            oauthRequest = (OAuthRestRequest) request;
            // A request that already went through one refresh is failed outright, which caps each
            // request at one token retry and stops refresh loops.
            if(oauthRequest.triedRefreshToken()) {
                // we won't try a refresh
                this.fail(request, error);
                return;
            }
        }
        
        // we have to have some way to authorize
        if(this.getAuthEndpointRef() == null || request == null) {
            // Without an auth endpoint there is nowhere to get a token, and a null request has no
            // reference to replay.
            this.fail(request, error);
        }
        else {
            // try to refresh
            if(this.getToken() == null && this.getClient() == null) {
                // A refresh needs either an existing token or client credentials to request a new
                // one.
                this.fail(request, error);
            }
            else {
                try {
                    // The cast holds only while getAuthClientResource returns an
                    // AccessTokenClientResource; an override returning another type ends in the
                    // catch branch and fails the request.
                    AccessTokenClientResource tokenClient = (AccessTokenClientResource) this.getAuthClientResource();
                    // If another thread is already fetching, this request skips the fetch and is
                    // only queued below; it runs when that fetch completes. The flag is tested and
                    // set under one lock, so of two requests failing at once only one fetches.
                    boolean fetch;
                    synchronized(this) {
                        fetch = !isRequestingToken();
                        setIsRequestingToken(true);
                    }
                    if(fetch) {
                        if(this.getToken() != null) {
                            // refresh token if we have one
                            setToken(tokenClient.refresh(getToken()));
                        }
                        else if(this.getClient() != null) {
                            // try to get the token via the client request
                            setToken(tokenClient.request(request.getReference().getBaseRef()));
                        }
                        // Cleared only on success here; the failure path clears it in the catch
                        // block so a later failure may try again.
                        setIsRequestingToken(false);
                    }
                } catch (Exception e) {
                    // could not refresh the token
                    this.fail(request, error);
                    
                    // allow later authorization failures to try again
                    setIsRequestingToken(false);
                    
                    // don't forget to continue execution
                    executePendingRequests();
                    return;
                }
                
                // refresh token was successful!  Try the request again, but this time
                // do not refresh the oauth token because if it fails, we need to fail the request.
                if(oauthRequest == null) {
                    // A plain RestRequest is copied into an OAuthRestRequest so it can carry the
                    // retried flag.
                    oauthRequest = new OAuthRestRequest(request);
                }
                oauthRequest.setTriedRefreshToken(true);
                // buffer the request and execute it once we're done fetching the token
                this.addPendingRequest(oauthRequest);
                
                // Runs the queue only when no fetch is in progress; otherwise the thread doing the
                // fetch drains it, including this request.
                if(!isRequestingToken()) {
                    this.executePendingRequests();
                }
            }
        }
    }
    
    @Override
    protected void onLogin(IdToken idToken) {
        // Only MAC tokens are kept as the client token; other id token types leave the current
        // token in place.
        if(idToken instanceof MacToken) {
            this.setToken((MacToken)idToken);
        }
    }
    
    @Override
    protected void onLogout() {
        // Clearing the token also passes null to the serializer when a token was set before.
        this.setToken(null);
    }

    @Override
    protected RestRequest getRequest(Method method, Reference ref, Representation representation, MediaType mediaType, List<Header> headers, RestCallback callback) {
        return new OAuthRestRequest(method, ref, representation, mediaType, headers, callback);
    }
    
    
    private final class OAuthRestRequest extends RestRequest {
        
        private boolean triedRefreshToken = false;
        
        
        public OAuthRestRequest(RestRequest request) {
            // A null source request gives a request with every field null rather than throwing.
            super((request == null ? null : request.getMethod()), 
                  (request == null ? null : request.getReference()), 
                  (request == null ? null : request.getEntity()), 
                  (request == null ? null : request.getMediaType()), 
                  (request == null ? null : request.getHeaders()), 
                  (request != null ? request.getCallback() : null));
        }
        
        public OAuthRestRequest(Method method, Reference ref, Representation entity, MediaType mediaType, List<Header> headers, RestCallback callback) {
            super(method, ref, entity, mediaType, headers, callback);
        }
        
        public boolean triedRefreshToken() {
            return this.triedRefreshToken;
        }
        
        public void setTriedRefreshToken(boolean value) {
            this.triedRefreshToken = value;
        }
    }
    
    
    private final class OAuthClient {
        
        private final String clientId;
        private final String clientSecret;
        
        
        OAuthClient(String clientId, String clientSecret) {
            this.clientId = clientId;
            this.clientSecret = clientSecret;
        }
        
        String getId() {
            return this.clientId;
        }
        String getSecret() {
            return this.clientSecret;
        }
    }
}
