/*
 * Array element backed directly by a Gson JsonArray. Reads wrap each member through
 * JsonObjectElement.wrap, and writes convert through JsonObjectElement.unwrap. Changes therefore
 * land in the same array that getData returns.
 */
package com.cydenex.datastore.rest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.cydenex.datastore.ArrayElement;
import com.cydenex.datastore.DataElement;
import com.cydenex.datastore.representation.GsonRepresentation;

import java.util.Iterator;

import org.restlet.representation.Representation;

/**
 * An array element over a Gson JsonArray; members are wrapped as they are read.
 */
public class JsonArrayElement extends ArrayElement implements JsonDataElement {

	/**
	 * Held without copying, so anyone else holding this JsonArray sees every add and remove.
	 */
	private final JsonArray data;

	public JsonArrayElement(JsonArray data) {
		this.data = data;
	}

	@Override
	public JsonArray getData() {
		return data;
	}

	@Override
	public Iterator<DataElement> iterator() {
		// Wraps lazily: each next() builds a new wrapper, so two iterations yield distinct wrapper
		// objects over the same Gson members.
		final Iterator<JsonElement> members = data.iterator();
		return new Iterator<DataElement>() {
			@Override
			public boolean hasNext() {
				return members.hasNext();
			}

			@Override
			public DataElement next() {
				return JsonObjectElement.wrap(members.next());
			}

			@Override
			public void remove() {
				// Removal goes to the Gson iterator and so deletes the member from the backing
				// array.
				members.remove();
			}
		};
	}

	@Override
	public void add(DataElement element) {
		// A JSON-backed element is inserted as its own tree, shared rather than copied; any other
		// kind is reparsed from its toJson text.
		data.add(JsonObjectElement.unwrap(element));
	}

	@Override
	public int size() {
		return data.size();
	}

	@Override
	public DataElement get(int index) {
		return JsonObjectElement.wrap(data.get(index));
	}

	@Override
	public boolean isEmpty() {
		return data.size() == 0;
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
