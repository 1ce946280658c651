package com.cydenex.datastore.rest;

import android.content.Context;

import com.google.common.base.Function;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.cydenex.datastore.DataElement;
import com.cydenex.datastore.Datastore;
import com.cydenex.datastore.NullElement;
import com.cydenex.datastore.Store;
import com.cydenex.datastore.callback.AuthorizationCallback;
import com.cydenex.datastore.callback.RestCallback;
import com.cydenex.datastore.callback.StoreCallback;
import com.cydenex.datastore.exception.DatastoreException;
import com.cydenex.datastore.exception.QueryParseException;
import com.cydenex.datastore.exception.ResourceNotFoundException;
import com.cydenex.datastore.representation.GsonRepresentation;
import com.cydenex.datastore.representation.ModelRepresentation;
import com.cydenex.datastore.rest.security.IdToken;
import com.cydenex.datastore.schema.Model;
import com.cydenex.datastore.schema.Query;

import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.List;

import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Reference;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;

/**
 * A store that can interact with a REST endpoint.  It supports the following methods:
 * <pre>
 *  [POST] endpoint/storeName
 *  [GET] endpoint/storeName
 *  [PUT] endpoint/storeName/identifier
 *  [GET] endpoint/storeName/identifier
 *  [DELETE] endpoint/storeName/identifier
 * </pre>
 * 
 */
public class RestStore implements Store {
    
    /**
     * JSON field names used by PasswordConfigurator when serialized with Gson.
     */
    private static final String PARAM_PASSWORD = "password";
    private static final String PARAM_NEW = "new";
    private static final String PARAM_OLD = "old";
    
    /** The store client */
    private final RestStoreClient client;
    
    
    /**
     * Instantiates a new RestStore on the given endpoint.
     * @param context The application context
     * @param endpoint The server endpoint
     */
    public RestStore(Context context, String endpoint) {
        this(context, new Reference(endpoint));
    }
    
    /**
     * Instantiates a new RestStore.
     * @param context The application context
     * @param endpoint The server endpoint
     */
    public RestStore(Context context, Reference endpoint) {
        this(context, endpoint, null);
    }
    
    /**
     * Instantiates a new RestStore with an authorization endpoint.  If the
     * authorization endpoint is valid, it will be used as the authorization
     * scheme and the authorization logic will live in the store client 
     * implementation, which will perform the required authorization semantics.
     * 
     * @param context The application context
     * @param endpoint The endpoint of the store
     * @param authEndpoint The endpoint of the authentication service.
     */
    public RestStore(Context context, Reference endpoint, Reference authEndpoint) {
        // This constructor always uses a plain RestStoreClient; pass an OAuthRestStoreClient
        // through the client constructor for OAuth handling.
        this(new RestStoreClient(context, endpoint, authEndpoint));
    }
    
    /**
     * Instantiates a new RestStore with the client already configured.
     * @param client  The configured client
     */
    public RestStore(RestStoreClient client) {
        if(client == null) {
            throw new NullPointerException("REST client cannot be null");
        }
        this.client = client;
    }
    
    /**
     * Returns the rest store client.
     * @return  The store client
     */
    public RestStoreClient getClient() {
        return this.client;
    }

    @Override
    public ListenableFuture<DataElement> createElement(DataElement element, String resource, StoreCallback callback) {
        ListenableFuture<DataElement> future = null;
        if(resource != null) {
            // Posts to the collection path; a null element sends no body.
            future =  getClient().post(resource, (element == null ? null : element.toRepresentation()), this.getCallback(resource, callback));
        }
        else {
            // invalid resource... permit the underlying client to fail the operation
            if(callback != null) {
                // The callback is told of the failure directly, and the returned future fails too,
                // so callers may rely on either.
                callback.failure(new ResourceNotFoundException(resource), resource);
            }
            future = Futures.immediateFailedFuture(new ResourceNotFoundException(resource));
        }
        
        return future;
    }

    @Override
    public ListenableFuture<DataElement> readElement(Object id, String resource, StoreCallback callback) {
        ListenableFuture<DataElement> future = null;
        if(resource != null) {
            Reference ref = new Reference(resource);
            if(id != null) {
                // A null id reads the whole collection instead of one element.
                ref = ref.addSegment(id.toString());
            }
            future = getClient().get(ref.toString(), this.getCallback(resource, callback));
        }
        else {
            // invalid resource... permit the underlying client to fail the operation
            if(callback != null) {
                callback.failure(new ResourceNotFoundException(resource), resource);
            }
            future = Futures.immediateFailedFuture(new ResourceNotFoundException(resource));
        }
        
        return future;
    }

    @Override
    public ListenableFuture<DataElement> updateElement(Object id, DataElement element, String resource, StoreCallback callback) {
        ListenableFuture<DataElement> future = null;
        // An update needs an id, so a null id fails the same way as a missing resource.
        if(resource != null && id != null) {
            Reference ref = new Reference(resource);
            if(id != null) {
                ref = ref.addSegment(id.toString());
            }
            future = getClient().put(ref.toString(),(element != null ? element.toRepresentation() : null), this.getCallback(resource, callback));
        }
        else {
            // invalid resource... permit the underlying client to fail the operation
            if(callback != null) {
                callback.failure(new ResourceNotFoundException(resource, id != null ? id.toString() : null), resource);
            }
            future = Futures.immediateFailedFuture(new ResourceNotFoundException(resource));
        }
        
        return future;
    }

    @Override
    public ListenableFuture<DataElement> deleteElement(Object id, String resource, StoreCallback callback) {
        ListenableFuture<DataElement> future = null;
        if(resource != null) {
            Reference ref = new Reference(resource);
            if(id != null) {
                // A null id sends DELETE to the collection path itself.
                ref = ref.addSegment(id.toString());
            }
            future = getClient().delete(ref.toString(), this.getCallback(resource, callback));
        }
        else {
            // invalid resource... permit the underlying client to fail the operation
            if(callback != null) {
                callback.failure(new ResourceNotFoundException(resource), resource);
            }
            future = Futures.immediateFailedFuture(new ResourceNotFoundException(resource));
        }
        
        return future;
    }

    @Override
    public ListenableFuture<DataElement> deleteElements(Query query, String resource, StoreCallback callback) {
        ListenableFuture<DataElement> future = null;
        // A null query is refused rather than sent, because an unfiltered delete on a collection
        // would affect every element.
        if(query == null) {
            if(callback != null) {
                callback.failure(new QueryParseException("No query to perform."), resource);
            }
            future = Futures.immediateFailedFuture(new QueryParseException("No query to perform."));
        }
        else if(resource != null) {
            future = getClient().delete(resource, query, this.getCallback(resource, callback));
        }
        else {
            // invalid resource... permit the underlying client to fail the operation
            if(callback != null) {
                callback.failure(new ResourceNotFoundException(resource), resource);
            }
            future = Futures.immediateFailedFuture(new ResourceNotFoundException(resource));
        }
        
        return future;
    }

    @Override
    public ListenableFuture<DataElement> performQuery(Query query, String resource, StoreCallback callback) {
        return getClient().get(resource, query, MediaType.APPLICATION_JSON, null, this.getCallback(resource, callback));
    }
    
    @Override
    public ListenableFuture<DataElement> count(Query query, final String resource, final StoreCallback callback) {
        // A null query counts the whole collection.
        Query countQuery = query == null ? new Query() : query;
        
        // No RestCallback is passed; the result is turned into a count for the returned future,
        // and the listener below passes that count on.
        ListenableFuture<DataElement> future = Futures.transform(getClient().get(resource, countQuery, MediaType.APPLICATION_JSON, null, null),
                new Function<DataElement, DataElement>() {
            @Override
            public DataElement apply(DataElement result) {
                    // The count is the size of the returned array, counted on the client; anything
                    // other than an array counts as 0. For example a response of three objects
                    // gives 3.
                    long count = (result == null || !result.isArray() ? 0 : result.asArrayElement().size());
                    JsonPrimitive value = new JsonPrimitive(count);
                    return new JsonPrimitiveElement(value);
            }
        }, MoreExecutors.directExecutor());
        Futures.addCallback(future, new FutureCallback<DataElement>() {
            @Override
            public void onSuccess(DataElement result) {
                if(callback != null) {
                    callback.success(result, resource);
                }
            }
            @Override
            public void onFailure(Throwable t) {
                if(callback != null) {
                    callback.failure(new DatastoreException(t), resource);
                }
            }
        });
        
        return future;
    }

    @Override
    public ListenableFuture<DataElement> updateAtomicField(Object id, String resource, Datastore.AtomicOperation operation, StoreCallback callback) {
        return this.updateAtomicFields(id, resource, Arrays.asList(operation), callback);
    }

    @Override
    public ListenableFuture<DataElement> updateAtomicFields(Object id, String resource, List<Datastore.AtomicOperation> operations, StoreCallback callback) {
        ListenableFuture<DataElement> future = null;
        // An empty operations list is not rejected and sends an empty JSON object.
        if(id == null || resource == null || operations == null) {
            if(callback != null) {
                callback.failure(new ResourceNotFoundException(resource, id == null ? null : id.toString()), resource);
            }
            future = Futures.immediateFailedFuture(new ResourceNotFoundException(resource));
            
        }
        else {
            JsonObject json = new JsonObject();
            
            // loop over each operation and generate the string.
            for(Datastore.AtomicOperation op : operations) {
                // The key joins field and operand with no separator, and a later operation with
                // the same field and operand replaces an earlier one in the object.
                json.add(op.getField() + op.getOperand(), new JsonPrimitive(op.getValue()));
            }
            
            // create our store item
            future = getClient().put(resource + "/" + id, json.toString(), this.getCallback(resource, callback));
                        
            
        }
        
        return future;
    }
    
    
    @Override
    public ListenableFuture<IdToken> login(String username, String password, AuthorizationCallback callback) {
        return getClient().login(username, password, callback);
    }
    
    @Override
    public ListenableFuture<IdToken> logout(AuthorizationCallback callback) {
        return this.getClient().logout(callback);
    }
    
    /**
     * Performs a request with the given method on a resource, optionally on a single
     * element and an action path below it, sending the data as the request body.
     */
    public ListenableFuture<DataElement> performAction(Method method, Object id, String resource, String action, Object data, final StoreCallback callback) {
        ListenableFuture<DataElement> future = null;
        if(resource == null) {
            if(callback != null) {
                callback.failure(new ResourceNotFoundException(resource, id == null ? null : id.toString()), resource);
            }
            future = Futures.immediateFailedFuture(new ResourceNotFoundException(resource, id == null ? null : id.toString()));
        }
        else {
            Reference ref = new Reference(resource);
            if(id != null) {
                ref = ref.addSegment(id.toString());
            }
            if(action != null) {
                // Empty pieces from leading, trailing or doubled slashes are skipped. For example
                // "/a//b/" adds the segments "a" and "b".
                String[] actions = action.split("/");
                for(String segment : actions) {
                    if(!segment.isEmpty()) {
                        // The return value is ignored, so this relies on addSegment changing ref
                        // in place.
                        ref.addSegment(segment);
                    }
                }
            }
            Representation rep = null;
            // The order matters: a value that is both a Model and a DataElement is sent as a
            // Model, and any other non-null object is written to JSON with Gson.
            if(data instanceof JsonElement) {
                rep = new GsonRepresentation((JsonElement)data);
            }
            else if(data instanceof Model) {
                rep = new ModelRepresentation((Model)data);
            }
            else if(data instanceof DataElement) {
                rep = ((DataElement)data).toRepresentation();
            }
            else if(data != null){
                Gson gson = new Gson();
                String rawJson = gson.toJson(data, data.getClass());
                rep = new JsonRepresentation(rawJson);
            }
            
            // The path is resolved against the client's base reference, so resource must be
            // relative to it.
            future = getClient().request(new RestRequest(method, 
                                                         new Reference(getClient().getReference(), ref.toString()), 
                                                         rep, 
                                                         this.getCallback(resource, callback)));
        }
        
        return future;
    }
    
    /**
     * Generates a callback to return a {@linkplain DataElement} object to the
     * main {@linkplain StoreCallback}
     * @param resource The resource being handled
     * @param callback The callback, which may be null
     * @return The RestCallback proxy
     */
    protected RestCallback getCallback(final String resource, final StoreCallback callback) {
        return new RestCallback() {
            @Override
            public void success(Representation representation) {
                if(callback != null) {
                    try {
                        // Parse errors are passed to the callback as failures so the callback is
                        // never left without an answer.
                        callback.success(getDataElement(representation), resource);
                    }
                    catch(JsonParseException ex) {
                        callback.failure(new DatastoreException(ex), resource);
                    }
                    catch(IOException e) {
                        callback.failure(new DatastoreException(e), resource);
                    }
                }
            }
            @Override
            public void failure(DatastoreException ex) {
                if(callback != null) {
                    callback.failure(ex, resource);
                }
            }
        };
    }
    
    private DataElement getDataElement(Representation representation) throws JsonParseException, IOException {
        DataElement de = null;
        if(representation != null) {
            // kind of tough to read the content without consuming the getText if the
            // content is not JSON, especially since we will have no idea if it is a
            // H264 video or a JS file.  We'll only check for a JSON content-type though
            // and try to parse it as one.
            if(MediaType.APPLICATION_JSON.includes(representation.getMediaType())) {
                /** We loaded a JSON response, so let's do something with it */
                Reader reader = representation.getReader();
                try {
                    JsonReader jsonReader = new JsonReader(reader);
                    JsonParser parser = new JsonParser();
                    JsonElement element = parser.parse(jsonReader);

                    // A JSON document always matches one of these four kinds.
                    if(element.isJsonArray()) {
                        de = new JsonArrayElement(element.getAsJsonArray());
                    }
                    else if(element.isJsonObject()) {
                        de = new JsonObjectElement(element.getAsJsonObject());
                    }
                    else if(element.isJsonNull()) {
                        de = NullElement.INSTANCE;
                    }
                    else if(element.isJsonPrimitive()) {
                        de = new JsonPrimitiveElement(element.getAsJsonPrimitive());
                    }
                }
                finally {
                    if(reader != null) {
                        reader.close();
                    }
                    // Closes the reader and exhausts the representation even when parsing throws,
                    // so the underlying connection is released.
                    representation.exhaust();
                }
            }
            else {
                // not a JSON request, so let's parse as raw data.
                de = new RepresentativePrimitiveElement(representation);
            }
        }
        
        return de;
    }
    
    
    /**
     * Helper class for {@linkplain PasswordConfigurator}
     */
    @SuppressWarnings("unused")
    private final class Password {
        @Expose @SerializedName(PARAM_PASSWORD)
        String value;
        
        Password(String value) {
            this.value = value;
        }
    }
    
    /**
     * The renderable class for password information.
     */
    public final class PasswordConfigurator {
        @Expose @SerializedName(PARAM_NEW)
        Password newPassword;
        
        @Expose @SerializedName(PARAM_OLD)
        Password oldPassword;
        
        /**
         * The second argument is stored under "old", so it is the old password or token used to
         * authorize the change.
         */
        public PasswordConfigurator(String newPassword, String passwordToken) {
            this.newPassword = new Password(newPassword);
            this.oldPassword = new Password(passwordToken);
        }
    }
}
