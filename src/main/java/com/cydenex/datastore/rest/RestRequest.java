/*
 * Carries everything one REST call needs. The fields are final, and only the header list can
 * change after construction, through addHeader or the list that getHeaders returns.
 */
package com.cydenex.datastore.rest;

import com.cydenex.datastore.callback.RestCallback;

import java.util.ArrayList;
import java.util.List;

import org.restlet.data.Header;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Reference;
import org.restlet.representation.Representation;

/**
 * One request for RestStoreClient: method, target, entity, preferred media type, extra headers
 * (a mutable copy) and the callback to answer.
 */
public class RestRequest {

	private final Method method;
	private final Reference reference;
	private final Representation entity;
	private final MediaType mediaType;
	private final List<Header> headers;
	private final RestCallback callback;

	public RestRequest(Method method, Reference reference, Representation entity, RestCallback callback) {
		// The short form sets the preferred media type to application/json and starts with no
		// extra headers.
		this(method, reference, entity, MediaType.APPLICATION_JSON, null, callback);
	}

	public RestRequest(Method method, Reference reference, Representation entity, MediaType mediaType, List<Header> headers, RestCallback callback) {
		this.method = method;
		this.reference = reference;
		this.entity = entity;
		this.mediaType = mediaType;
		// Copies the given list, so later addHeader calls never touch the caller's list; a null
		// list becomes an empty one.
		this.headers = headers == null ? new ArrayList<Header>() : new ArrayList<Header>(headers);
		this.callback = callback;
	}

	public Method getMethod() {
		return method;
	}

	public Reference getReference() {
		return reference;
	}

	public Representation getEntity() {
		return entity;
	}

	public MediaType getMediaType() {
		return mediaType;
	}

	public List<Header> getHeaders() {
		// Returns the live list, not a copy, so changes made through it affect this request.
		return headers;
	}

	public RestCallback getCallback() {
		return callback;
	}

	public void addHeader(Header header) {
		// Appends even when a header with the same name is already present, so the list can hold
		// several headers with one name.
		headers.add(header);
	}
}
