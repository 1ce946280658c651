package com.cydenex.datastore.sqlite;

import com.cydenex.datastore.DataElement;
import com.cydenex.datastore.schema.Model;
import com.cydenex.datastore.serialization.ModelSerializationStrategy;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * The result of a query: the rows of Model.fetch, read at once (so no cursor stays open), as
 * OrmObjectElements under one serialization strategy.
 */
public class OrmIterableElement extends OrmCollectionElement {

	public OrmIterableElement(com.j256.ormlite.dao.CloseableIterator<? extends Model<?, ?>> rows) throws SQLException {
		super(new ArrayList<DataElement>());
		// The cursor is closed even when loading a row fails, and the SQLException still
		// propagates.
		try {
			while (rows.hasNext())
				elements.add(new OrmObjectElement(rows.next()));
		} finally {
			rows.close();
		}
	}

	public void setSerializationStrategy(ModelSerializationStrategy strategy) {
		for (DataElement element : elements) {
			// Other element kinds are skipped, and elements added later keep their own strategy.
			if (element instanceof OrmObjectElement)
				((OrmObjectElement) element).setSerializationStrategy(strategy);
		}
	}
}
