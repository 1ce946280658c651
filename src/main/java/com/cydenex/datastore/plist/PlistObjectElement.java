/*
 * Wraps an NSDictionary as an ObjectElement. get walks a list of key segments, each of which may
 * end in a numeric index such as "items[2]", and descends through nested dictionaries and arrays
 * by re-wrapping each NSObject in the matching Plist element. has is true when that lookup finds
 * something. The set overloads write into the same dictionary that readers see. The DataElement
 * overload hands the other wrapper's underlying plist object to put. With a null dictionary,
 * lookups return null and sets do nothing.
 */
package com.cydenex.datastore.plist;

import com.dd.plist.NSArray;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSSet;
import com.cydenex.datastore.DataElement;
import com.cydenex.datastore.NullElement;
import com.cydenex.datastore.ObjectElement;

import java.io.File;
import java.io.StringReader;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.restlet.data.MediaType;
import org.restlet.ext.xml.SaxRepresentation;
import org.restlet.representation.Representation;
import org.xml.sax.InputSource;

public class PlistObjectElement extends ObjectElement
{
	final NSDictionary dictionary;

	public PlistObjectElement(NSDictionary dict)
	{
		this.dictionary = dict;
	}

	@Override
	public boolean has(List<String> memberPath)
	{
		return get(memberPath) != null;
	}
	
	/**
	 * Any non-null value that is not a container is wrapped as a PlistPrimitiveElement. Unless
	 * isPlistPrimitive accepts its class, that wrapper's value stays null.
	 */
	private DataElement getDataElement(String memberName) {
		if (dictionary == null || memberName == null) {
			return null;
		}
		
		NSObject val = dictionary.objectForKey(memberName);
		DataElement result  = null;
		if (val instanceof NSDictionary) {
			result = new PlistObjectElement((NSDictionary)val);
		} else if (val instanceof NSArray) {
			result = new PlistArrayElement((NSArray)val);
		} else  if (val instanceof NSSet) {
			result = new PlistSetElement((NSSet)val);
		} else if (val != null) {
			result = new PlistPrimitiveElement(val);
		} 
		
		return result;
	}

	@Override
	public DataElement get(List<String> path)
	{
		// Only the first segment is resolved here. The remaining segments are handled by recursing
		// into the result with path.subList(1, size).
		String fieldName =  path == null ? null: path.get(0);
		int index = -1;
		// The name group is lazy and find takes the first match. So "m[1][2]" gives name "m" and
		// index 1, and the trailing "[2]" is ignored.
		Pattern indexing = Pattern.compile("(.+?)\\[(\\d+)\\]");
		Matcher matcher = fieldName == null ? null :indexing.matcher(fieldName);
		if ((matcher != null) && matcher.find() && matcher.groupCount() == 2) {
			fieldName = matcher.group(1);
			// Only a number is an index; a segment such as "a[x]" is looked up as a key as it is.
			index = Integer.valueOf(matcher.group(2));
		}		
		
		DataElement result = getDataElement(fieldName);
		
		// An index on a non-array member, or one beyond the end of the array, yields null.
		if (result != null && index > -1) 
			if (result.isArray()) {
				// The index is reached by walking the iterator. For index 2 the loop runs with i =
				// 0, 1, 2 and leaves the third element; with only two elements, i stops at 1 and
				// the result becomes null.
				Iterator<DataElement> itr = result.asArrayElement().iterator();
				int i = -1;
				while (itr.hasNext() && i < index) {
					i = i + 1;
					result = itr.next();
				}
				if (i < index) result = null;
			} else result = null;
		
		// Any further segment requires the current result to be an object, so an array or
		// primitive in mid-path ends the lookup with null. For example, ["a[0]","b"] reads key b
		// from a's first element.
		if (path != null && path.size() > 1) {
			result = result != null && result.isObject() ? result.asObjectElement().get(path.subList(1, path.size())) 
					: null;
		}
			
		return result;
	}

	@Override
	public String[] allKeys()
	{
		return dictionary == null ? new String[0] : dictionary.allKeys();
	}
	

	@Override
	public void set(String property, String value)
	{
		if(dictionary == null || property == null || value == null) return;
		// NSObject.wrap turns the Java string into a plist string object before it is stored.
		dictionary.put(property, NSObject.wrap(value));
	}

	@Override
	public void set(String property, Number value)
	{
		if(dictionary == null || property == null) return;
		dictionary.put(property, NSObject.wrap(value));
	}

	@Override
	public void set(String property, Boolean value)
	{
		if(dictionary == null || property == null) return;
		dictionary.put(property, value);
	}

	@Override
	public void set(String property, Character value)
	{
		if(dictionary == null || property == null || value == null) return;
		dictionary.put(property, NSObject.wrap(value.toString()));
	}

	@Override
	public void set(String property, Date value)
	{
		if(dictionary == null || property == null) return;
		// A java.util.Date is stored as an NSDate.
		dictionary.put(property, new NSDate(value));
	}

	@Override
	public void set(String property, File value)
	{
	}

	@Override
	public void set(String property, final DataElement element)
	{
		if(dictionary == null || property == null) return;
		// Only the four Plist wrapper types are stored. Any other DataElement, including null,
		// leaves the dictionary unchanged.
		if (element instanceof PlistObjectElement) dictionary.put(property, ((PlistObjectElement)element).dictionary);
		else if (element instanceof PlistArrayElement) dictionary.put(property, ((PlistArrayElement)element).array);
		else if (element instanceof PlistSetElement) dictionary.put(property, ((PlistSetElement)element).set);
		else if (element instanceof PlistPrimitiveElement) dictionary.put(property, ((PlistPrimitiveElement)element).value);
	}

	@Override
	public String toString()
	{
		// Renders the dictionary as XML property-list text, which toRepresentation parses again as
		// SAX input.
		return dictionary == null ? NullElement.INSTANCE.toString() : dictionary.toXMLPropertyList();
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
		// Equality and hashCode both follow the wrapped dictionary, so wrappers of equal
		// dictionaries compare equal.
		PlistObjectElement other = (PlistObjectElement) obj;
		if (dictionary == null)
		{
			if (other.dictionary != null) return false;
		}
		else if (!dictionary.equals(other.dictionary)) return false;
		return true;
	}

	@Override
	public int hashCode()
	{
		return dictionary == null ? super.hashCode() : dictionary.hashCode();
	}

}
