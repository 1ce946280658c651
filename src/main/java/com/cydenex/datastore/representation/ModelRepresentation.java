package com.cydenex.datastore.representation;

import com.google.gson.GsonBuilder;
import com.cydenex.datastore.schema.Model;
import com.cydenex.datastore.serialization.ModelTypeAdapterFactory;

/**
 * A Model written as application/json with Gson under the default ModelSerializationPolicy
 * (@Expose fields, foreign models as their ids).
 */
public class ModelRepresentation extends GsonRepresentation {

	public ModelRepresentation(Model<?, ?> model) {
		// A fresh Gson per call; without the factory, Model would be written by plain field
		// reflection.
		super(new GsonBuilder().registerTypeAdapterFactory(new ModelTypeAdapterFactory()).create().toJsonTree(model));
	}
}
