/*
 * Carries an OAuth error reply (code, description and optional URI) as an exception. It can be
 * built directly, read from a JSON body with Gson, or built from form parameters.
 */
package com.cydenex.datastore.rest.oauth;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.cydenex.datastore.exception.DatastoreException;

import org.restlet.data.Form;
import org.restlet.representation.Representation;

public class OAuthException extends DatastoreException {
	private static final long serialVersionUID = 892278977679335053L;
	
	/**
	 * Gson fills these three fields from the JSON keys error, error_description and error_uri.
	 */
	@Expose
	@SerializedName("error")
	private OAuthError error;
	
	@Expose
	@SerializedName("error_description")
	private String description;
	
	@Expose
	@SerializedName("error_uri")
	private String errorUri;
	
	public OAuthException(OAuthError error, String description) {
		this(error, description, null);
	}
	
	public OAuthException(OAuthError error, String description, String errorUri) {
		this(error, description, errorUri, null);
	}
	
	public OAuthException(OAuthError error, String description, String errorUri, Throwable cause) {
		// The description also becomes the exception message.
		super(description, cause);
    	this.error = error;
    	this.description = description;
    	this.errorUri = errorUri;
    }
	
	private OAuthException(Throwable ex) {
		super(ex);
	}
	
	public static OAuthException fromRepresentation(Representation entity) {
		OAuthException result = null;
		try {
			JsonReader reader = new JsonReader(entity.getReader());
			GsonBuilder builder = new GsonBuilder();
			Gson gson = builder.create();
			// Any read or parse failure returns null, which doError treats as no OAuth error.
			result = gson.fromJson(reader, OAuthException.class);
		}
		catch (Exception ex) {
			// no need to print out
		}
		return result;
	}
    
    public static OAuthException fromForm(Form params) {
    	OAuthException e;
		if (params != null) {
			// A missing or unknown "error" value becomes SERVER_ERROR.
			OAuthError error = OAuthError.fromString(params.getFirstValue("error"));
			String description = params.getFirstValue("error_description");
			String uri = params.getFirstValue("error_uri");
			e = new OAuthException(error, description, uri);
		}
		else {
			// A null form gives an exception whose error fields are all null, with a
			// NullPointerException as its cause.
			e = new OAuthException(new NullPointerException("null OAuth error"));
		}
		return e;
    }
    
    public OAuthError getError() {
    	return error;
    }
    
    public String getErrorDescription() {
    	return description;
    }
    
    public String getErrorUri() {
    	return errorUri;
    }
    
}
