/*
 * Serves readElement by downloading a plist from one fixed URL on a cached thread pool, parsing
 * it, and picking the root dictionary's entry named by the resource. The entry is wrapped
 * according to its plist kind. The returned future completes with that element or fails with the
 * thrown exception, and when a callback is given it is told the same outcome. Each call refetches
 * and reparses the whole file.
 */
package com.cydenex.datastore.plist;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSSet;
import com.dd.plist.PropertyListParser;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.cydenex.datastore.DataElement;
import com.cydenex.datastore.callback.StoreCallback;
import com.cydenex.datastore.exception.DatastoreException;
import com.cydenex.datastore.exception.ResourceNotFoundException;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/**
 * Read-only store over a plist file at a URL: each read fetches the file over HTTP, off the
 * caller's thread, and hands back the root dictionary's entry named by the resource.
 */
public class RemotePlistFileStore extends FileStore {

	private final String url;
	/**
	 * The cached pool creates threads on demand and reuses idle ones, so concurrent reads each run
	 * on a thread of their own.
	 */
	private final ListeningExecutorService executor =
			MoreExecutors.listeningDecorator(Executors.newCachedThreadPool());

	public RemotePlistFileStore(String url) {
		this.url = url;
	}

	@Override
	public ListenableFuture<DataElement> readElement(Object id, final String resource,
			final StoreCallback callback) {
		ListenableFuture<DataElement> future = executor.submit(new Callable<DataElement>() {
			@Override
			public DataElement call() throws Exception {
				// Opens a new connection for each read; the finally block disconnects it whether
				// parsing succeeds or throws.
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				try (InputStream in = connection.getInputStream()) {
					NSObject root = PropertyListParser.parse(in);
					// A root that is not a dictionary, or a key the dictionary lacks, leaves value
					// null, and the read ends in ResourceNotFoundException.
					NSObject value = root instanceof NSDictionary ? ((NSDictionary) root).objectForKey(resource) : null;
					// The container kinds are checked first; any other non-null value, such as a
					// string or number, falls through to PlistPrimitiveElement.
					if (value instanceof NSDictionary)
						return new PlistObjectElement((NSDictionary) value);
					if (value instanceof NSArray)
						return new PlistArrayElement((NSArray) value);
					if (value instanceof NSSet)
						return new PlistSetElement((NSSet) value);
					if (value != null)
						return new PlistPrimitiveElement(value);
					throw new ResourceNotFoundException(resource);
				} finally {
					connection.disconnect();
				}
			}
		});
		// Without a callback, the caller gets the result or the failure only from the returned
		// future.
		if (callback != null) {
			Futures.addCallback(future, new FutureCallback<DataElement>() {
				@Override
				public void onSuccess(DataElement result) {
					callback.success(result, resource);
				}

				@Override
				public void onFailure(Throwable t) {
					// DatastoreException(Throwable) keeps the message; a ResourceNotFoundException
					// that has no cause of its own becomes the cause as it is.
					callback.failure(new DatastoreException(t), resource);
				}
			});
		}
		return future;
	}
}
