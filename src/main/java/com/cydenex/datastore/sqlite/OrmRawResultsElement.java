package com.cydenex.datastore.sqlite;

import com.google.gson.JsonObject;
import com.cydenex.datastore.DataElement;
import com.cydenex.datastore.rest.JsonObjectElement;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a raw query, each an object of column name to text (or null).
 */
public class OrmRawResultsElement extends OrmCollectionElement {

	public OrmRawResultsElement(String[] columns, List<String[]> rows) {
		super(new ArrayList<DataElement>());
		for (String[] row : rows) {
			JsonObject object = new JsonObject();
			// Each row needs at least as many cells as there are columns, and extra cells are
			// dropped. Null cells become JSON nulls, and with a repeated column name the last cell
			// wins.
			for (int i = 0; i < columns.length; i++)
				object.addProperty(columns[i], row[i]);
			elements.add(new JsonObjectElement(object));
		}
	}
}
