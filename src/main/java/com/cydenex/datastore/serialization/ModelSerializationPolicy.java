package com.cydenex.datastore.serialization;

import java.util.Map;

/**
 * An immutable ModelSerializationStrategy built fluently from DEFAULT, which writes foreign models
 * as their id, leaves out blob fields, expands nothing and writes every field.
 */
public class ModelSerializationPolicy implements ModelSerializationStrategy {

	/**
	 * Every with-method returns a new policy, so this shared instance never changes.
	 */
	public static final ModelSerializationPolicy DEFAULT = new ModelSerializationPolicy(true, false, null, null);

	private final boolean idFieldOnly;
	private final boolean blobFields;
	private final Map<String, ?> expansionTree;
	private final Map<String, ?> selectingFields;

	private ModelSerializationPolicy(boolean idFieldOnly, boolean blobFields, Map<String, ?> expansionTree, Map<String, ?> selectingFields) {
		this.idFieldOnly = idFieldOnly;
		this.blobFields = blobFields;
		// The maps are kept by reference, so later changes to them show through this policy.
		this.expansionTree = expansionTree;
		this.selectingFields = selectingFields;
	}

	/** Foreign models that are not expanded are written as {"<id name>": id} instead of the bare id. */
	public ModelSerializationPolicy disableIdFieldOnlySerialization() {
		return new ModelSerializationPolicy(false, blobFields, expansionTree, selectingFields);
	}

	public ModelSerializationPolicy serializeBlobFields() {
		return new ModelSerializationPolicy(idFieldOnly, true, expansionTree, selectingFields);
	}

	/** Foreign fields and collections in the tree are loaded and written in full. */
	public ModelSerializationPolicy withExpansionTree(Map<String, ?> tree) {
		return new ModelSerializationPolicy(idFieldOnly, blobFields, tree, selectingFields);
	}

	/** Only the fields that are keys of the tree are written; null writes them all. */
	public ModelSerializationPolicy withSelectingFields(Map<String, ?> fields) {
		// Model.save keeps stored values for columns that are not keys here.
		return new ModelSerializationPolicy(idFieldOnly, blobFields, expansionTree, fields);
	}

	@Override
	public boolean isIdFieldOnlySerialization() {
		return idFieldOnly;
	}

	@Override
	public boolean isBlobFieldSerialization() {
		return blobFields;
	}

	@Override
	public Map<String, ?> getExpansionTree() {
		return expansionTree;
	}

	@Override
	public Map<String, ?> getSelectingFields() {
		return selectingFields;
	}
}
