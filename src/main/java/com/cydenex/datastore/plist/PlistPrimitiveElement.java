/*
 * Holds one property-list scalar as an NSObject and converts it on demand to Java strings,
 * numbers, booleans and characters. Each constructor funnels into setValue, which turns a
 * Character into a one-character string and wraps other accepted values with NSObject.wrap. Values
 * that isPlistPrimitive rejects leave the field null. The typed accessors share one pattern:
 * stored numbers go through valueAsNumber, and anything else is parsed from valueAsString.
 */
package com.cydenex.datastore.plist;

import com.dd.plist.NSDate;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.google.gson.internal.LazilyParsedNumber;
import com.cydenex.datastore.NullElement;
import com.cydenex.datastore.PrimitiveElement;

import java.io.StringReader;
import java.util.Date;

import org.restlet.data.MediaType;
import org.restlet.ext.xml.SaxRepresentation;
import org.restlet.representation.Representation;
import org.xml.sax.InputSource;

public class PlistPrimitiveElement extends PrimitiveElement {

	/**
	 * Plist-specific classes accepted in addition to the inherited PRIMITIVE_TYPES. Matching uses
	 * isAssignableFrom, so subclasses also qualify.
	 */
	private static final Class<?>[] PLIST_TYPES = {
		String.class,
		Date.class,  
		NSDate.class, 
		NSString.class,
		NSNumber.class};
	
	/**
	 * PlistObjectElement.set reads this field directly to copy the raw NSObject into a dictionary.
	 */
	NSObject value;
	
	public PlistPrimitiveElement(NSObject obj) {
		setValue(obj);
	}

	public PlistPrimitiveElement(Boolean bool) {
		setValue(NSObject.wrap(bool));
	}
	
	public PlistPrimitiveElement(Number number) {
		setValue(NSObject.wrap(number));
	}
	
	public PlistPrimitiveElement(Character c) {
		// The raw Character is passed through so that setValue's Character branch converts it to a
		// string.
		setValue(c);
	}
	
	public PlistPrimitiveElement(String string) {
		setValue(NSObject.wrap(string));
	}	
	
	void setValue(Object primitive) {
		if (primitive instanceof Character) {
			char c = ((Character)primitive).charValue();
			value = NSObject.wrap(String.valueOf(c));
		} else if (isPlistPrimitive(primitive)) {
			value = primitive instanceof NSObject ? (NSObject)primitive : NSObject.wrap(primitive);
		}		
	}
	
	@SuppressWarnings("rawtypes")
	public static boolean isPlistPrimitive(final Object target) {
		boolean result = false;
		// getClass is called without a null check, so target must not be null.
		Class<?> classOfPrimitive = target.getClass();
		// PLIST_TYPES is checked first, then PRIMITIVE_TYPES; the first assignable class returns
		// true.
		for (Class standardPrimitive: PLIST_TYPES) {
			if(standardPrimitive.isAssignableFrom(classOfPrimitive)) {
				result = true;
				return result;
			}
		}
		for(Class standardPrimitive: PRIMITIVE_TYPES) {
			if(standardPrimitive.isAssignableFrom(classOfPrimitive)) {
				result =true;
				return result;
			}
		}		
		return result;
	}		
	
	@Override
	public boolean isString() {
		return value instanceof NSString;
	}

        @Override
	public boolean isNumber() {
		return value instanceof NSNumber;		
	}

        @Override
	public boolean isBoolean() {
		// A boolean is an NSNumber flagged as boolean, so isNumber is also true for it.
		return value instanceof NSNumber && ((NSNumber)value).isBoolean();
	}

        @Override
	public boolean valueAsBoolean() {
		// A non-boolean is parsed from its string form. The string "TRUE" in any case gives true;
		// anything else, including null, gives false.
		return isBoolean() ? ((NSNumber)value).boolValue() : Boolean.parseBoolean(valueAsString());
	}

        @Override
	public Number valueAsNumber() {
		Number number;
		if (isNumber()) {
			NSNumber nsNumber = (NSNumber)value;

			// An integer NSNumber becomes a Long and a real one a Double; for example 7 gives 7L
			// and 2.5 gives 2.5. Any other kind is parsed lazily from its string form.
			number = nsNumber.isInteger() 
		                    ? nsNumber.longValue()
		                    : nsNumber.isReal()
		                            ? nsNumber.doubleValue() 
		                            : new LazilyParsedNumber(valueAsString());
		} else {
			number = new LazilyParsedNumber(valueAsString());
		}
		return number;
	}

        /**
         * A date, or a null value, matches none of the three checks and yields null.
         */
        @Override
	public String valueAsString() {
		// Booleans are checked before numbers, since a boolean NSNumber is also a number.
		return isBoolean() ? Boolean.valueOf(valueAsBoolean()).toString() : isNumber() ? valueAsNumber().toString() : isString() ? value.toString() : null;
	}

        @Override
	public double valueAsDouble() {
		return isNumber() ? valueAsNumber().doubleValue() : Double.parseDouble(valueAsString());
	}

        @Override
	public float valueAsFloat() {
		return isNumber() ? valueAsNumber().floatValue() : Float.parseFloat(valueAsString());
	}

        @Override
	public long valueAsLong() {
		// Non-number values are parsed with the Java parsers, so a string "42" gives 42, while
		// non-numeric text throws NumberFormatException.
		return isNumber() ? valueAsNumber().longValue() : Long.parseLong(valueAsString());
	}

        @Override
	public int valueAsInt() {
		return isNumber() ? valueAsNumber().intValue() : Integer.parseInt(valueAsString());
	}

        @Override
	public byte valueAsByte() {
		// byteValue narrows the number, so a stored 300 gives 44.
		return isNumber() ? valueAsNumber().byteValue() : Byte.parseByte(valueAsString());
	}

        @Override
	public char valueAsCharacter() {
		String result = valueAsString();               
		// Returns the first character of the string form, e.g. 't' for a boolean true, or the zero
		// char when there is no string form.
		return result != null  ? result.charAt(0) : 0;
	}

        @Override
	public String toJson() {
		return null;
	}

        @Override
	public Representation toRepresentation() {
		InputSource is = new InputSource(new StringReader(toString()));
		return new SaxRepresentation(MediaType.APPLICATION_XML, is);
	}

        @Override
	public String toString() {		
		// Renders the value as XML property-list text for toRepresentation to parse; a null value
		// prints the NullElement text.
		return value instanceof NSObject  ? value.toXMLPropertyList() : value != null ?  NSObject.wrap(value).toXMLPropertyList() : NullElement.INSTANCE.toString();
	}
        
        @Override
	public boolean equals(Object obj) {
            if(this == obj) return true;
            if(obj == null || getClass() != obj.getClass()) return false;
            
            PlistPrimitiveElement other = (PlistPrimitiveElement)obj;
            // Two wrappers holding null values are equal. Otherwise equality and hashCode follow
            // the wrapped NSObject.
            if(this.value == null) {
                return other.value == null ;
            }
            
            return this.value.equals(other.value);
	}

        @Override
	public int hashCode() {
		return this.value == null? super.hashCode(): this.value.hashCode();
	}
}
