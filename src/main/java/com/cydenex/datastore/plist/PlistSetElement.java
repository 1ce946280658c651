/*
 * Array view of a plist NSSet. Indexed reads, iteration and the representation go through a fresh
 * PlistArrayElement built from the set's members. Size comes straight from the set, and add always
 * throws.
 */
package com.cydenex.datastore.plist;

import com.dd.plist.NSArray;
import com.dd.plist.NSSet;
import com.cydenex.datastore.ArrayElement;
import com.cydenex.datastore.DataElement;
import com.cydenex.datastore.NullElement;
import com.cydenex.datastore.exception.DatastoreException;

import java.util.Iterator;

import org.restlet.representation.Representation;

/**
 * Read-only wrapper over an NSSet, seen as an array of its members in the set's order; a null set
 * behaves as empty.
 */
public class PlistSetElement extends ArrayElement
{
	/**
	 * May be null; size, toString and members each check for that case.
	 */
	final NSSet set;

	public PlistSetElement(NSSet set)
	{
		this.set = set;
	}

	private PlistArrayElement members()
	{
		// Builds a new NSArray on every call, so a loop of get(i) rebuilds the array for each
		// index; a null set yields a PlistArrayElement over null.
		return new PlistArrayElement(set == null ? null : new NSArray(set.allObjects()));
	}

	@Override
	public Iterator<DataElement> iterator()
	{
		return members().iterator();
	}

	@Override
	public void add(DataElement element)
	{
		throw new DatastoreException("Cannot add element to a NSSet");
	}

	@Override
	public int size()
	{
		// Reads the count directly, without building the member array.
		return set == null ? 0 : set.count();
	}

	@Override
	public DataElement get(int index)
	{
		return members().get(index);
	}

	@Override
	public boolean isEmpty()
	{
		return size() == 0;
	}

	@Override
	public String toString()
	{
		// A null set prints as "null"; otherwise the output is the set's XML property-list text.
		return set == null ? NullElement.INSTANCE.toString() : set.toXMLPropertyList();
	}

	@Override
	public String toJson()
	{
		return null;
	}

	@Override
	public Representation toRepresentation()
	{
		return members().toRepresentation();
	}
}
