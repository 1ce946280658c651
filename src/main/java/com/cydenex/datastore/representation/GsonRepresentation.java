/*
 * JSON representation made by rendering the Gson tree to text once; String.valueOf turns a null
 * tree into the text "null".
 */
package com.cydenex.datastore.representation;

import com.google.gson.JsonElement;

import org.restlet.data.MediaType;
import org.restlet.representation.StringRepresentation;

/**
 * The application/json text of a Gson tree.
 */
public class GsonRepresentation extends StringRepresentation {

	public GsonRepresentation(JsonElement element) {
		super(String.valueOf(element), MediaType.APPLICATION_JSON);
	}
}
