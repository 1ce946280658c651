package com.cydenex.datastore.rest;

import com.google.gson.JsonPrimitive;

import java.io.IOException;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;

/**
 * A string primitive over a non-JSON response body; the body is read at once and handed on with
 * its own media type.
 */
public class RepresentativePrimitiveElement extends JsonPrimitiveElement {

	private final MediaType mediaType;

	public RepresentativePrimitiveElement(Representation representation) throws IOException {
		// The body is read once, here; later calls use the stored text, not the representation.
		super(new JsonPrimitive(textOf(representation)));
		// Kept so toRepresentation answers with the body's own type and not application/json.
		this.mediaType = representation.getMediaType();
	}

	private static String textOf(Representation representation) throws IOException {
		String text = representation.getText();
		// An absent body is held as the empty string, so the primitive is never null.
		return text == null ? "" : text;
	}

	@Override
	public Representation toRepresentation() {
		return new StringRepresentation(valueAsString(), mediaType);
	}
}
