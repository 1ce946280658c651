/*
 * Object element backed by a Gson JsonObject. It also holds the static wrap and unwrap converters
 * that the Json element classes use to move between Gson trees and DataElements. Path lookups walk
 * nested JsonObjects, and the set overloads write straight into the backing object that toJson and
 * toRepresentation render.
 */
package com.cydenex.datastore.rest;

import android.util.Base64;

import com.google.common.io.Files;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cydenex.datastore.DataElement;
import com.cydenex.datastore.NullElement;
import com.cydenex.datastore.ObjectElement;
import com.cydenex.datastore.exception.DatastoreException;
import com.cydenex.datastore.representation.GsonRepresentation;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Date;
import java.util.List;

import org.restlet.representation.Representation;

/**
 * An object element over a Gson JsonObject. A file member is written as
 * {"content_type": mime type, "data": base64 of the bytes}; a date as epoch milliseconds.
 */
public class JsonObjectElement extends ObjectElement implements JsonDataElement {

	/**
	 * Shared, not copied: getData and any wrapper built over this tree see every set.
	 */
	private final JsonObject data;

	public JsonObjectElement() {
		this(new JsonObject());
	}

	public JsonObjectElement(JsonObject data) {
		this.data = data;
	}

	public JsonObjectElement(String json) {
		// Gson throws on malformed text, and getAsJsonObject throws when the text is valid JSON
		// but not an object, for example "[1,2]".
		this(JsonParser.parseString(json).getAsJsonObject());
	}

	/** Wraps a Gson tree: null stays null, a JSON null becomes NullElement.INSTANCE. */
	static DataElement wrap(JsonElement json) {
		// Example: {"a":1} gives a JsonObjectElement, [1] a JsonArrayElement, and 1 or "x" a
		// JsonPrimitiveElement.
		return json == null ? null : json.isJsonNull() ? NullElement.INSTANCE
				: json.isJsonObject() ? new JsonObjectElement(json.getAsJsonObject())
				: json.isJsonArray() ? new JsonArrayElement(json.getAsJsonArray())
				: new JsonPrimitiveElement(json.getAsJsonPrimitive());
	}

	/** The Gson tree of any element; other kinds go through their JSON text. */
	static JsonElement unwrap(DataElement element) {
		// Json-backed elements hand over their own tree, so setting one into another object shares
		// it.
		if (element instanceof JsonDataElement) {
			return ((JsonDataElement) element).getData();
		}
		// A null element, or one whose toJson gives null, becomes JSON null; anything else is
		// reparsed, so NullElement's "null" also becomes JsonNull.
		String json = element == null ? null : element.toJson();
		return json == null ? JsonNull.INSTANCE : JsonParser.parseString(json);
	}

	@Override
	public JsonObject getData() {
		return data;
	}

	@Override
	public boolean has(List<String> memberPath) {
		// Because wrap turns a member holding JSON null into NullElement.INSTANCE, such a member
		// counts as present; only an absent member or a broken path counts as missing.
		return get(memberPath) != null;
	}

	@Override
	public DataElement get(List<String> memberPath) {
		JsonElement current = data;
		for (String name : memberPath) {
			// Returns null as soon as a step meets a missing member or a non-object; for example,
			// the path [a, b] on {"a":5} fails at b because 5 is not an object.
			if (current == null || !current.isJsonObject()) {
				return null;
			}
			current = current.getAsJsonObject().get(name);
		}
		// An empty path skips the loop and returns the whole object in a new wrapper.
		return wrap(current);
	}

	@Override
	public String[] allKeys() {
		return data.keySet().toArray(new String[0]);
	}

	@Override
	public void set(String property, String value) {
		// Gson stores a null value as JSON null instead of removing the key, and the other
		// addProperty overloads below do the same.
		data.addProperty(property, value);
	}

	@Override
	public void set(String property, Number value) {
		data.addProperty(property, value);
	}

	@Override
	public void set(String property, Boolean value) {
		data.addProperty(property, value);
	}

	@Override
	public void set(String property, Character value) {
		data.addProperty(property, value);
	}

	@Override
	public void set(String property, Date value) {
		// Stored as epoch milliseconds, so one second after the epoch becomes 1000; a null date
		// stays JSON null.
		data.addProperty(property, value == null ? null : value.getTime());
	}

	@Override
	public void set(String property, File value) {
		// A null file is set explicitly as JSON null, matching the other overloads.
		if (value == null) {
			data.add(property, JsonNull.INSTANCE);
			return;
		}
		// The type is guessed from the file name alone, so "a.png" gives image/png; an unknown
		// extension falls back to application/octet-stream.
		String type = URLConnection.guessContentTypeFromName(value.getName());
		JsonObject file = new JsonObject();
		file.addProperty("content_type", type == null ? "application/octet-stream" : type);
		try {
			// Reads the whole file into memory and encodes it on one line (NO_WRAP); on an
			// IOException the property stays unset and the error surfaces as a DatastoreException.
			file.addProperty("data", Base64.encodeToString(Files.toByteArray(value), Base64.NO_WRAP));
		}
		catch (IOException ex) {
			throw new DatastoreException(ex);
		}
		data.add(property, file);
	}

	@Override
	public void set(String property, DataElement element) {
		// Goes through unwrap, so a Json element is shared into this object, while any other kind
		// is copied through its JSON text.
		data.add(property, unwrap(element));
	}

	@Override
	public String toJson() {
		return data.toString();
	}

	@Override
	public Representation toRepresentation() {
		return new GsonRepresentation(data);
	}

	@Override
	public String toString() {
		return toJson();
	}
}
