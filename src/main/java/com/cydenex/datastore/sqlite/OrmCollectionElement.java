/*
 * Wraps a Java list as an ArrayElement, passing size, indexing, adding and iteration straight to
 * the list, and writes it as a JSON array by joining each element's own toJson.
 */
package com.cydenex.datastore.sqlite;

import com.cydenex.datastore.ArrayElement;
import com.cydenex.datastore.DataElement;
import com.cydenex.datastore.sqlite.internal.CloseableIterator;

import java.util.Iterator;
import java.util.List;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;

/**
 * An array of elements in memory, such as the models a store call created or updated.
 */
public class OrmCollectionElement extends ArrayElement {

	/**
	 * Subclasses fill this list in their constructors. It is the caller's list, not a copy, so
	 * changes to either one show in both.
	 */
	final List<DataElement> elements;

	@SuppressWarnings("unchecked")
	public OrmCollectionElement(List<? extends DataElement> elements) {
		// The cast lets a list of any DataElement subtype be held, while add still puts any
		// DataElement into that same list.
		this.elements = (List<DataElement>) elements;
	}

	@Override
	public void add(DataElement element) {
		elements.add(element);
	}

	@Override
	public int size() {
		return elements.size();
	}

	@Override
	public DataElement get(int index) {
		return elements.get(index);
	}

	@Override
	public boolean isEmpty() {
		return elements.isEmpty();
	}

	@Override
	public CloseableIterator<DataElement> iterator() {
		final Iterator<DataElement> iterator = elements.iterator();
		return new CloseableIterator<DataElement>() {
			@Override
			public boolean hasNext() {
				return iterator.hasNext();
			}

			@Override
			public DataElement next() {
				return iterator.next();
			}

			@Override
			public void remove() {
				iterator.remove();
			}

			@Override
			public void close() {
				// Nothing is held open.
			}
		};
	}

	@Override
	public String toJson() {
		StringBuilder json = new StringBuilder("[");
		for (DataElement element : elements)
			json.append(json.length() > 1 ? "," : "").append(element.toJson());
		return json.append(']').toString();
	}

	@Override
	public Representation toRepresentation() {
		// The representation is rebuilt from toJson on each call, so it reflects the list as it is
		// at that moment.
		return new StringRepresentation(toJson(), MediaType.APPLICATION_JSON);
	}
}
