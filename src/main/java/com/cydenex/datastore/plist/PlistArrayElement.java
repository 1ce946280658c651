/*
 * Wraps a property-list NSArray as an ArrayElement, turning each NSObject into the matching Plist
 * element wrapper when it is read. Reads go through get or the iterator, and both wrap items
 * through getDataElement. Nothing can be appended through add, which throws, but the iterator's
 * remove calls remove on the wrapped array. A null array acts as empty for size, isEmpty and
 * iteration.
 */
package com.cydenex.datastore.plist;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSSet;
import com.cydenex.datastore.ArrayElement;
import com.cydenex.datastore.DataElement;
import com.cydenex.datastore.NullElement;
import com.cydenex.datastore.exception.DatastoreException;

import java.io.StringReader;
import java.util.Iterator;

import org.restlet.data.MediaType;
import org.restlet.ext.xml.SaxRepresentation;
import org.restlet.representation.Representation;
import org.xml.sax.InputSource;

public class PlistArrayElement extends ArrayElement
{
	final NSArray array;

	public PlistArrayElement(NSArray array)
	{
		this.array = array;
	}

	@Override
	public Iterator<DataElement> iterator()
	{
		return new PlistArrayElementIterator();
	}
	
	/**
	 * Dictionaries, arrays and sets are checked before primitives. A null object, or one that
	 * matches none of these, gives null rather than a wrapper.
	 */
	private DataElement getDataElement(NSObject obj) {
		if (obj != null) {
			if (obj instanceof NSDictionary) 
				return new PlistObjectElement((NSDictionary)obj);
			if (obj instanceof NSArray)
				return new PlistArrayElement((NSArray)obj);
			if (obj instanceof NSSet)
				return new PlistSetElement((NSSet)obj);
			if (PlistPrimitiveElement.isPlistPrimitive(obj))
				return new PlistPrimitiveElement(obj);			
		}
		return null;
	}

	@Override
	public void add(DataElement element)
	{
		// cannot do this
		throw new DatastoreException("Cannot add element to a NSArray");
	}

	@Override
	public int size()
	{
		return array == null ? 0 : array.count();
	}

	@Override
	public DataElement get(int index)
	{
		return array == null ? null : getDataElement(array.objectAtIndex(index));
	}

	@Override
	public boolean isEmpty()
	{
		return array == null || array.count() <= 0;
	}

	@Override
	public String toString()
	{
		// Produces the XML property-list text, which toRepresentation then reads back as SAX
		// input; a null array produces the NullElement text instead.
		return array == null ? NullElement.INSTANCE.toString() : array.toXMLPropertyList();
	}

	@Override
	public String toJson()
	{
		return null;
	}

	@Override
	public Representation toRepresentation()
	{
		InputSource is = new InputSource(new StringReader(toString()));
		return new SaxRepresentation(MediaType.APPLICATION_XML, is);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) return true;	
		if (obj == null || getClass() != obj.getClass()) return false;		
		PlistArrayElement other = (PlistArrayElement) obj;
		// Equality compares the wrapped arrays, so two wrappers of equal arrays are equal, and
		// hashCode follows the same array.
		if (array == null)
		{
			if (other.array != null) return false;
		}
		else if (!array.equals(other.array)) return false;
		return true;
	}

	@Override
	public int hashCode()
	{
		return array == null ? super.hashCode() : array.hashCode();
	}

	private final class PlistArrayElementIterator implements Iterator<DataElement> {
		
		/**
		 * offset is the index last returned by next. It starts at -1, so the first next reads
		 * index 0 and a remove before any next is rejected.
		 */
		private int offset = -1;

		@Override
		public boolean hasNext() {
			return array != null && offset + 1 < array.count();
		}

		@Override
		public DataElement next() {
			// With a null array, next returns null instead of reading an index.
			if (array == null) 
				return null;
			offset++;
			NSObject nsObject = array.objectAtIndex(offset);
			return getDataElement(nsObject);
			
		}

		@Override
		public void remove() {
			if (offset < 0) {
				throw new IllegalStateException("next() must be called before remove()");
			}
			
			if (array != null) {
				if (offset >= array.count()) {
					throw new IllegalStateException("current results position (" + 
							offset + ") is out of bounds");
				}
				
				// The offset moves back with the removal, so the element that shifted into this
				// slot is the one the next call to next() returns.
				array.remove(offset--);
			}
		}
	}
}
