/*
 * Checks how a parsed property list is seen through the datastore's element types. Dictionaries
 * become object elements with key and path lookups, arrays and sets become array elements, and
 * scalars become primitives with conversions. Each test builds its own tree from the PLIST text,
 * so a removal in one test cannot reach another. The last test reads one entry of a plist served
 * by the stub backend.
 */
package com.cydenex.datastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cydenex.datastore.plist.PlistObjectElement;
import com.cydenex.datastore.plist.RemotePlistFileStore;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSSet;
import com.dd.plist.PropertyListParser;

import java.util.Arrays;
import java.util.Iterator;

import org.junit.Test;

import stub.backend.Backend;

public class PlistElementsTest {

	private static final String PLIST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>"
			+ "<key>configurations</key><dict><key>name</key><string>scale</string>"
			+ "<key>limits</key><dict><key>max</key><real>150.5</real></dict></dict>"
			+ "<key>sizes</key><array><integer>7</integer><string>12</string><true/></array>"
			+ "<key>enabled</key><false/></dict></plist>";

	private ObjectElement root() throws Exception {
		NSDictionary dict = (NSDictionary) PropertyListParser.parse(PLIST.getBytes("UTF-8"));
		// The tags set is added after parsing, and the tests expect the element wrappers to expose
		// it as an array.
		dict.put("tags", new NSSet(NSObject.wrap("a"), NSObject.wrap("b")));
		return new PlistObjectElement(dict);
	}

	@Test
	public void nestedDictionariesAndPaths() throws Exception {
		ObjectElement root = root();
		assertTrue(root.get("configurations").isObject());
		assertEquals("scale", root.get(Arrays.asList("configurations", "name")).valueAsString());
		assertEquals(150.5f, root.get(Arrays.asList("configurations", "limits", "max")).valueAsFloat(), 0f);
		assertNull(root.get("missing"));
		// Naming a key below an array gives null rather than an error.
		assertNull(root.get(Arrays.asList("sizes", "name")));
		// The "name[index]" form picks an array item, and the string "12" still converts to the
		// int 12.
		assertEquals(12, root.get(Arrays.asList("sizes[1]")).valueAsInt());
	}

	@Test
	public void arraysSetsAndConversions() throws Exception {
		ObjectElement root = root();
		ArrayElement sizes = root.get("sizes").asArrayElement();
		assertEquals(3, sizes.size());
		assertEquals(7L, sizes.get(0).valueAsLong());
		assertTrue(sizes.get(0).asPrimitiveElement().isNumber());
		assertEquals("12", sizes.get(1).valueAsString());
		assertTrue(sizes.get(1).asPrimitiveElement().isString());
		// Removing through the iterator changes the array itself: after 7 is dropped, the next
		// item is "12" and the size falls from 3 to 2.
		Iterator<DataElement> removing = sizes.iterator();
		removing.next();
		removing.remove();
		assertEquals("12", removing.next().valueAsString());
		assertEquals(2, sizes.size());
		ArrayElement tags = root.get("tags").asArrayElement();
		assertEquals(2, tags.size());
		int count = 0;
		for (DataElement tag : tags) {
			assertTrue(tag.isPrimitive());
			count++;
		}
		assertEquals(2, count);
		// A set is not an object, so asking for one gives null.
		assertNull(root.get("tags").asObjectElement());
	}

	@Test
	public void booleans() throws Exception {
		ObjectElement root = root();
		PrimitiveElement enabled = root.get("enabled").asPrimitiveElement();
		assertTrue(enabled.isBoolean());
		assertFalse(enabled.valueAsBoolean());
		assertEquals("false", enabled.valueAsString());
		// The third item of sizes is the <true/> in the array.
		assertTrue(root.get("sizes").asArrayElement().get(2).asPrimitiveElement().valueAsBoolean());
	}

	@Test
	public void remoteStoreReadsOneEntryOfThePlist() throws Exception {
		// Port 0 lets the backend take any free port.
		Backend backend = Backend.start(0);
		try {
			// Sending plain HTTP through the backend as a proxy makes the request to the example
			// host land on the stub. These properties apply to the whole JVM and stay set after
			// the test.
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(backend.port()));
			DataElement config = new RemotePlistFileStore("http://dev.scaleapp.example/app/config.plist")
					.readElement(null, "configurations", null).get();
			assertTrue(config instanceof PlistObjectElement);
			assertTrue(config.asObjectElement().get("resourceEndpoint").valueAsString().endsWith("/ba/api/"));
		} finally {
			backend.stop();
		}
	}
}
