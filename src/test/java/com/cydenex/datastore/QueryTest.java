/*
 * Checks how a StoreReference turns a base URL, a resource name and a Query into the request URL.
 */
package com.cydenex.datastore;

import static org.junit.Assert.assertEquals;

import com.cydenex.datastore.net.StoreReference;
import com.cydenex.datastore.schema.Query;

import org.junit.Test;
import org.restlet.data.Reference;

public class QueryTest {

	@Test
	public void storeReferenceWritesArgumentsAndOrderings() {
		StoreReference ref = new StoreReference(new Reference("http://api.scaleapp.example:8080/ba/api/"), "ba_accounts");
		ref.setQuery(new Query().fieldIsEqualTo("username", "a@b.com").fieldIsEqualTo("role", 2)
				.fieldIsOrderedBy("versioning", Query.Ordering.DESCENDING));
		Reference target = ref.getTargetRef();
		assertEquals("http://api.scaleapp.example:8080/ba/api/ba_accounts", target.toString(false, false));
		// The ordering comes first as $orderby=field desc, then the equality arguments in the
		// order they were added, with the number 2 written plainly.
		assertEquals("$orderby=versioning desc&username=a@b.com&role=2", Reference.decode(target.getQuery()));
	}

}
