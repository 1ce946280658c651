/*
 * Wraps a remote JSON data store behind asynchronous REST calls: each get, post, put and delete
 * overload builds a StoreReference from the base reference plus a path, wraps it in a RestRequest,
 * and hands it to request(), which runs the HTTP call on the shared executor and turns the body
 * into a DataElement. login() and logout() follow the same pattern against separate authentication
 * and revocation resources. Every public operation returns a ListenableFuture and also reports to
 * an optional callback. Subclasses change behaviour through the protected factory and hook methods
 * rather than by editing the dispatch logic.
 */
package com.cydenex.datastore.rest;

import android.content.Context;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.cydenex.datastore.DataElement;
import com.cydenex.datastore.NullElement;
import com.cydenex.datastore.callback.AuthorizationCallback;
import com.cydenex.datastore.callback.RestCallback;
import com.cydenex.datastore.exception.DatastoreException;
import com.cydenex.datastore.exception.NotAuthorizedException;
import com.cydenex.datastore.exception.ResourceNotFoundException;
import com.cydenex.datastore.net.RangeReader;
import com.cydenex.datastore.net.StoreReference;
import com.cydenex.datastore.rest.security.AuthClientResource;
import com.cydenex.datastore.rest.security.IdToken;
import com.cydenex.datastore.rest.security.RevokeClientResource;
import com.cydenex.datastore.schema.Query;

import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Reference;
import org.restlet.data.Status;
import org.restlet.data.Header;
import org.restlet.engine.header.HeaderConstants;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.ClientResource;
import org.restlet.resource.ResourceException;
import org.restlet.util.Series;

public class RestStoreClient {
  private Context context;
  private Reference ref;
  private Reference authRef;
  private Reference revokeRef;
  /**
   * Every task is submitted here, so login, logout and data requests share one pool; it is final,
   * while the three references can be swapped at any time through their setters.
   */
  private final ListeningExecutorService executors;

  public RestStoreClient(Context context, String base, String authenticationEndpoint) {
    this(context, base, authenticationEndpoint, null);
  }

  public RestStoreClient(Context context, String base, String authenticationEndpoint, String revokeEndpoint) {
    this(
        context,
        new Reference(base != null && !base.endsWith("/") ? base + "/" : base),
        new Reference(authenticationEndpoint != null && !authenticationEndpoint.endsWith("/") ? authenticationEndpoint + "/" : authenticationEndpoint),
        new Reference(revokeEndpoint != null && !revokeEndpoint.endsWith("/") ? revokeEndpoint + "/" : revokeEndpoint),
        Executors.newCachedThreadPool());
  }

  public RestStoreClient(Context context, Reference base, Reference authenticationEndpoint) {
    this(context, base, authenticationEndpoint, null, Executors.newCachedThreadPool());
  }

  /**
   * The executor argument may be null or a plain ExecutorService; it is always stored as a
   * ListeningExecutorService so that request() can attach callbacks to the futures it returns.
   */
  public RestStoreClient(Context context,
      Reference base,
      Reference authenticationEndpoint,
      Reference revokeEndpoint,
      ExecutorService executors) {
    this.context = context;
    // An executor that is already listening is kept as is, null gets a new cached pool, and any
    // other executor is wrapped by listeningDecorator.
    this.executors = (executors instanceof ListeningExecutorService
        ? (ListeningExecutorService) executors
        : (executors == null)
        ? MoreExecutors.listeningDecorator(Executors.newCachedThreadPool())
        : MoreExecutors.listeningDecorator(executors));
    setReference(base);
    setAuthEndpointRef(authenticationEndpoint);
    setRevokeEndpointRef(revokeEndpoint);
  }

  public Context getContext() {
    return context;
  }

  public void setReference(Reference base) {
    ref = base;
  }

  /**
   * Same trailing-slash rule as the string constructor; the Reference overload above stores its
   * argument unchanged.
   */
  public void setReference(String base) {
    ref = new Reference(base != null && !base.endsWith("/") ? base + "/" : base);
  }

  public Reference getReference() {
    return ref;
  }

  /**
   * Unlike the string constructor, this overload does not add a trailing slash.
   */
  public void setAuthEndpointRef(String ref) {
    setAuthEndpointRef(new Reference(ref));
  }

  public void setAuthEndpointRef(Reference ref) {
    authRef = ref;
  }

  public Reference getAuthEndpointRef() {
    return authRef;
  }

  public void setRevokeEndpointRef(String ref) {
    setRevokeEndpointRef(new Reference(ref));
  }

  public void setRevokeEndpointRef(Reference ref) {
    this.revokeRef = ref;
  }

  public Reference getRevokeEndpointRef() {
    return revokeRef;
  }

  protected ListeningExecutorService getExecutor() {
    return executors;
  }

  /**
   * A null request yields a ClientResource with a null reference; request() never passes null,
   * because it rejects a null request before any task is submitted.
   */
  protected ClientResource getClientResource(RestRequest request) {
    return new ClientResource(request == null ? null : request.getReference());
  }

  /**
   * Returns null when no authentication endpoint is set, which makes login() fail with
   * NotAuthorizedException.
   */
  protected AuthClientResource getAuthClientResource() {
    return (getAuthEndpointRef() == null)
        ? null
        : new AuthClientResource(getAuthEndpointRef());
  }

  /**
   * Returns null here, so logout() fails with NotAuthorizedException unless a subclass supplies a
   * resource.
   */
  protected RevokeClientResource getRevokeClientResource() {
    return null;
  }

  /**
   * Called from inside request()'s task for a 401 status or a NotAuthorizedException; the task
   * then completes with null, so this hook is the only path that reports to the callback.
   */
  protected void onAuthorizationFailed(RestRequest request, NotAuthorizedException ex) {
    fail(request, ex);
  }

  protected void onLogin(IdToken idToken) {
    // Do nothing
  }

  protected void onLogout() {
    // Do nothing
  }

  /**
   * Runs the credential exchange on the executor; the future's result is the IdToken, and the
   * callback receives the same token or a DatastoreException.
   */
  public ListenableFuture<IdToken> login(final String username, final String password, final AuthorizationCallback callback) {
    Callable<IdToken> task = new Callable<IdToken>() {

      @Override
      public IdToken call() throws Exception {
        AuthClientResource resource = getAuthClientResource();
        if (resource != null) {
          try {
            // The current data-store base reference is sent along with the credentials.
            IdToken idToken = resource.request(username, password, getReference());
            // Runs on the executor thread inside the try, so an exception thrown by onLogin turns
            // a successful exchange into a failed future.
            onLogin(idToken);
            return idToken;
          } catch (Exception ex) {
            throw new DatastoreException(ex);
          }
        } else {
          // Thrown outside the try, so it reaches the future unwrapped; the callback still sees it
          // wrapped in a DatastoreException.
          throw new NotAuthorizedException("Authorization endpoint is not defined.");
        }
      }
    };

    ListenableFuture<IdToken> future = getExecutor().submit(task);
    Futures.addCallback(future, new FutureCallback<IdToken>() {
      @Override
      public void onSuccess(IdToken result) {
        if (callback != null) {
          callback.success(result);
        }
      }
      @Override
      public void onFailure(Throwable t) {
        if (callback != null) {
          // Every failure is wrapped once more, so the callback always gets a DatastoreException
          // whose cause is the task's exception.
          callback.failure(new DatastoreException(t));
        }
      }
    });

    return future;
  }

  /**
   * Same flow as login(), but the task has no token to return; on success the future and the
   * callback both receive null.
   */
  public ListenableFuture<IdToken> logout(final AuthorizationCallback callback) {
    Callable<IdToken> task = new Callable<IdToken>() {

      @Override
      public IdToken call() throws Exception {
        RevokeClientResource resource = getRevokeClientResource();
        if (resource != null) {
          try {
            resource.revoke();
            onLogout();
          } catch (Exception ex) {
            throw new DatastoreException(ex);
          }
        } else {
          throw new NotAuthorizedException("Token revocation endpoint is not defined.");
        }
        return null;
      }
    };

    ListenableFuture<IdToken> future = getExecutor().submit(task);
    Futures.addCallback(future, new FutureCallback<IdToken>() {
      @Override
      public void onSuccess(IdToken result) {
        if (callback != null) {
          callback.success(result);
        }
      }
      @Override
      public void onFailure(Throwable t) {
        if (callback != null) {
          callback.failure(new DatastoreException(t));
        }
      }
    });

    return future;
  }

  public ListenableFuture<DataElement> delete(String path, RestCallback callback) {
    return delete(path, null, callback);
  }

  public ListenableFuture<DataElement> delete(String path, Query query, RestCallback callback) {
    return delete(path, query, null, callback);
  }

  /**
   * The query is attached to the reference before the request is built; the request asks for JSON
   * and carries no entity.
   */
  public ListenableFuture<DataElement> delete(String path, Query query, List<Header> headers, RestCallback callback) {
    StoreReference reference = new StoreReference(getReference(), path);
    reference.setQuery(query);
    return request(getRequest(Method.DELETE, reference, MediaType.APPLICATION_JSON, headers, callback));
  }

  public ListenableFuture<DataElement> post(String path, String source, RestCallback callback) {
    return post(path, source, null, callback);
  }

  public ListenableFuture<DataElement> post(String path, Representation representation, RestCallback callback) {
    return post(path, representation, null, callback);
  }

  /**
   * The string is sent as a JSON body; the overload taking a Representation skips this wrapping.
   */
  public ListenableFuture<DataElement> post(String path, String source, List<Header> headers, RestCallback callback) {
    JsonRepresentation representation = new JsonRepresentation(source);
    return post(path, representation, headers, callback);
  }

  public ListenableFuture<DataElement> post(String path, Representation representation, List<Header> headers, RestCallback callback) {
    StoreReference reference = new StoreReference(getReference(), path);
    return request(getRequest(Method.POST, reference, representation, headers, callback));
  }

  public ListenableFuture<DataElement> put(String path, String source, RestCallback callback) {
    return put(path, source, null, callback);
  }

  public ListenableFuture<DataElement> put(String path, Representation representation, RestCallback callback) {
    return put(path, representation, null, callback);
  }

  public ListenableFuture<DataElement> put(String path, String source, List<Header> headers, RestCallback callback) {
    JsonRepresentation representation = new JsonRepresentation(source);
    return put(path, representation, headers, callback);
  }

  /**
   * Builds the target from the current base reference at call time, so a later setReference()
   * affects only requests made after it.
   */
  public ListenableFuture<DataElement> put(String path, Representation representation, List<Header> headers, RestCallback callback) {
    StoreReference reference = new StoreReference(getReference(), path);
    return request(getRequest(Method.PUT, reference, representation, headers, callback));
  }

  public ListenableFuture<DataElement> get(String path, RestCallback callback) {
    return get(path, MediaType.APPLICATION_JSON, callback);
  }

  public ListenableFuture<DataElement> get(String path, MediaType mediaType, RestCallback callback) {
    return get(path, mediaType, null, callback);
  }

  public ListenableFuture<DataElement> get(String path, MediaType mediaType, List<Header> headers, RestCallback callback) {
    return get(path, null, mediaType, headers, callback);
  }

  /**
   * The narrower get overloads funnel here with a null query, JSON as the media type and null
   * headers, as each one fills in.
   */
  public ListenableFuture<DataElement> get(String path, Query query, MediaType mediaType, List<Header> headers, RestCallback callback) {
    StoreReference reference = new StoreReference(getReference(), path);
    reference.setQuery(query);
    return request(getRequest(Method.GET, reference, mediaType, headers, callback));
  }

  /**
   * A body-bearing request always declares JSON as its media type.
   */
  protected RestRequest getRequest(Method method, Reference reference, Representation representation, List<Header> headers, RestCallback callback) {
    return getRequest(method, reference, representation, MediaType.APPLICATION_JSON, headers, callback);
  }

  protected RestRequest getRequest(Method method, Reference reference, MediaType mediaType, List<Header> headers, RestCallback callback) {
    return getRequest(method, reference, null, mediaType, headers, callback);
  }

  /**
   * The one place every RestRequest is built, so a subclass overriding it sees all data requests.
   */
  protected RestRequest getRequest(Method method, Reference reference, Representation representation, MediaType mediaType, List<Header> headers, RestCallback callback) {
    return new RestRequest(method, reference, representation, mediaType, headers, callback);
  }

  /**
   * Does nothing when there is no request or no callback; the future itself is not touched.
   */
  protected void fail(RestRequest request, DatastoreException ex) {
    if (request != null && request.getCallback() != null) {
      request.getCallback().failure(ex);
    }
  }

  /**
   * Returns an already failed future for a null request without touching the executor; otherwise
   * the result is the parsed body, or null when authorization failed.
   */
  ListenableFuture<DataElement> request(final RestRequest request) {
    if (request == null) {
      return Futures.immediateFailedFuture(new DatastoreException("No request to submit to remote store"));
    }

    Callable<DataElement> task = new Callable<DataElement>() {

      @Override
      public DataElement call() throws Exception {
        DataElement element = null;
        // getClientResource may be overridden, so a null resource is checked before use.
        ClientResource res = getClientResource(request);

        if (res == null) {
          throw new DatastoreException("Parameter 'client' is null.");
        }

        try {
          // Extra headers are merged into any header series already stored in the resource's
          // request attributes; a new series is created and stored only when none exists.
          if (request.getHeaders() != null && !request.getHeaders().isEmpty()) {
            @SuppressWarnings("unchecked")
            Series<Header> headers =  (Series<Header>) res.getRequestAttributes().get(HeaderConstants.ATTRIBUTE_HEADERS);
            if (headers == null) {
              headers = new Series<Header>(Header.class);
              res.getRequestAttributes().put(HeaderConstants.ATTRIBUTE_HEADERS, headers);
            }

            headers.addAll(request.getHeaders());
          }

          request.addHeader(new Header("Authentication", "bearer"));

          Representation response = null;
          // Only GET, POST, PUT and DELETE are dispatched. Any other method sends nothing and
          // leaves the response null, which yields NullElement.
          if (Method.GET.equals(request.getMethod())) {
            // GET and DELETE pass the requested media type as the accepted response type, while
            // POST and PUT send the entity.
            response= res.get(request.getMediaType());
          } else if (Method.POST.equals(request.getMethod())) {
            response = res.post(request.getEntity());
          } else if (Method.PUT.equals(request.getMethod())) {
            response = res.put(request.getEntity());
          } else if (Method.DELETE.equals(request.getMethod())) {
            response = res.delete(request.getMediaType());
          }

          @SuppressWarnings("unchecked")
          Series<Header> headers = (Series<Header>) res.getResponseAttributes().get(HeaderConstants.ATTRIBUTE_HEADERS);
          // The Content-Range response header, or null when absent, is passed with the response to
          // RangeReader.update before the body is read.
          Header range = headers == null ? null : headers.getFirst(HeaderConstants.HEADER_CONTENT_RANGE);

          RangeReader.update(range == null ? null : range.getValue(), response);

          // Parsing happens inside the try, so a JsonParseException escapes the catches below and
          // fails the future unwrapped, while the resource is still released.
          element = getDataElement(response);
        } catch (ResourceException res_ex) {
          // 401 goes to onAuthorizationFailed, 404 is a missing resource, any other status a failure.
          if (res_ex.getStatus().getCode() == Status.CLIENT_ERROR_UNAUTHORIZED.getCode()) {
            // The task does not rethrow here, so the future succeeds with a null element.
            onAuthorizationFailed(request, new NotAuthorizedException(res_ex));
          } else if (res_ex.getStatus().getCode() == Status.CLIENT_ERROR_NOT_FOUND.getCode()) {
            // A 404 becomes ResourceNotFoundException, so callers can tell a missing resource from
            // other failures.
            throw new ResourceNotFoundException(res_ex);
          } else {
            throw new DatastoreException(res_ex);
          }
        } catch (IOException exio) {
          throw new DatastoreException(exio);
        } catch (NotAuthorizedException ex) {
          onAuthorizationFailed(request, ex);
        } finally {
          // Runs on every path, success or failure, before the task returns or throws.
          res.release();
        }

        return element;
      }
    };

    // The callback below runs when the task finishes; callers can use either the callback or the
    // returned future.
    ListenableFuture<DataElement> future = getExecutor().submit(task);
    Futures.addCallback(future, new FutureCallback<DataElement>() {
      @Override
      public void onSuccess(DataElement result) {
        // A null result comes only from a request handed to onAuthorizationFailed, which answers
        // the callback itself.
        if (request.getCallback() != null && result != null) {
          // The callback receives the element converted back to a Representation, not the
          // DataElement that the future holds.
          request.getCallback().success(result.toRepresentation());
        }
      }
      @Override
      public void onFailure(Throwable t) {
        if (request.getCallback() != null) {
          // Failures include the ResourceNotFoundException and DatastoreException thrown in the
          // task, each wrapped once more here.
          request.getCallback().failure(new DatastoreException(t));
        }
      }
    });

    return future;
  }

  /**
   * Maps the JSON body to the matching element type: array, object, primitive, or NullElement for
   * JSON null. A missing response, or one without a reader, gives NullElement.
   */
  private DataElement getDataElement(Representation response) throws JsonParseException, IOException {
    // NullElement is the starting value, so a null response skips parsing and returns it.
    DataElement element = NullElement.INSTANCE;

    if (response != null) {
      Reader reader = response.getReader();
      if (reader == null) {
        element = NullElement.INSTANCE;
      } else {
        JsonReader jsReader = new JsonReader(reader);
        // The whole body is parsed into a single tree before the element type is chosen.
        JsonElement json = new JsonParser().parse(jsReader);
        if (json.isJsonArray()) {
          element = new JsonArrayElement(json.getAsJsonArray());
        } else if(json.isJsonObject()) {
          element = new JsonObjectElement(json.getAsJsonObject());
        } else if (json.isJsonNull()) {
          element = NullElement.INSTANCE;
        } else if (json.isJsonPrimitive()) {
          element = new JsonPrimitiveElement(json.getAsJsonPrimitive());
        }
      }
    }

    return element;
  }
}
