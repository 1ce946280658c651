package com.cydenex.datastore.serialization;

import java.util.Map;

/**
 * How a model is written to JSON: foreign models as their id or as objects, with or without blob
 * fields, which foreign fields and collections to expand and which fields to write. The trees map
 * a Gson name to the subtree for the model below it (null or empty: nothing more below).
 */
public interface ModelSerializationStrategy {

	/**
	 * True writes an unexpanded foreign model as its bare id value, false as an object holding
	 * only the id.
	 */
	boolean isIdFieldOnlySerialization();

	boolean isBlobFieldSerialization();

	Map<String, ?> getExpansionTree();

	/** Null writes every field. */
	Map<String, ?> getSelectingFields();
}
