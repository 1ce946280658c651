/*
 * Shows a Model as an ObjectElement. Reads go through model.getFieldValue and wrap, which turn
 * values into element types; writes go through put, which sets the Java field directly and
 * converts through a shared Gson when the value's type does not match. toJson builds a new Gson
 * with the element's strategy on each call, and elements for foreign models made by get or wrap
 * take on this element's strategy.
 */
package com.cydenex.datastore.sqlite;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.cydenex.datastore.DataElement;
import com.cydenex.datastore.NullElement;
import com.cydenex.datastore.ObjectElement;
import com.cydenex.datastore.schema.Model;
import com.cydenex.datastore.schema.Schema;
import com.cydenex.datastore.serialization.ModelSerializationPolicy;
import com.cydenex.datastore.serialization.ModelSerializationStrategy;
import com.cydenex.datastore.serialization.ModelTypeAdapterFactory;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;

/**
 * An object element over a model. Members are the model's attributes (Gson, field or column
 * names), read and written on the model itself; toJson() writes the model under the
 * serialization strategy. A foreign model is an OrmObjectElement, a date its epoch milliseconds.
 */
public class OrmObjectElement extends ObjectElement {

	/**
	 * This Gson uses the DEFAULT strategy and serves only put's conversions, never toJson.
	 */
	private static final Gson GSON = new GsonBuilder().registerTypeAdapterFactory(new ModelTypeAdapterFactory()).create();

	/**
	 * The no-argument constructor leaves this null, and every member method uses it, so it must be
	 * set before the element is used.
	 */
	Model<?, ?> model;
	private ModelSerializationStrategy serializationStrategy = ModelSerializationPolicy.DEFAULT;

	public OrmObjectElement() {
	}

	public OrmObjectElement(Model<?, ?> model) {
		this.model = model;
	}

	public ModelSerializationStrategy getSerializationStrategy() {
		return serializationStrategy;
	}

	public void setSerializationStrategy(ModelSerializationStrategy serializationStrategy) {
		this.serializationStrategy = serializationStrategy;
	}

	@Override
	public boolean has(List<String> memberPath) {
		// An attribute holding null still counts, since wrap gives NullElement rather than null.
		// has is false only for an unknown name or a path that passes through a value that is not
		// an object.
		return get(memberPath) != null;
	}

	@Override
	public DataElement get(List<String> memberPath) {
		// An unknown first name gives null here, unlike put, which throws. The path must not be
		// empty.
		if (Schema.getAttributes(model.getClass()).getField(memberPath.get(0)) == null)
			return null;
		DataElement element = wrap(model.getFieldValue(memberPath.get(0)));
		if (memberPath.size() == 1)
			return element;
		// For ["owner","name"], the owner model is wrapped as an OrmObjectElement and asked for
		// ["name"].
		return element.isObject() ? element.asObjectElement().get(memberPath.subList(1, memberPath.size())) : null;
	}

	@Override
	public String[] allKeys() {
		// These are the column names of the model's attributes, including fields that toJson
		// leaves out.
		Set<String> keys = Schema.getAttributes(model.getClass()).getColumns().keySet();
		return keys.toArray(new String[keys.size()]);
	}

	@Override
	public void set(String property, String value) {
		put(property, value);
	}

	@Override
	public void set(String property, Number value) {
		put(property, value);
	}

	@Override
	public void set(String property, Boolean value) {
		put(property, value);
	}

	@Override
	public void set(String property, Character value) {
		put(property, value);
	}

	@Override
	public void set(String property, Date value) {
		put(property, value);
	}

	/** Sets the file's path. */
	@Override
	public void set(String property, File value) {
		put(property, value == null ? null : value.getPath());
	}

	@Override
	public void set(String property, DataElement element) {
		// An OrmObjectElement passes its model object itself; any other element is reparsed from
		// its JSON and converted by put.
		put(property, element instanceof OrmObjectElement ? ((OrmObjectElement) element).model
				: element == null ? null : JsonParser.parseString(element.toJson()));
	}

	@Override
	public String toJson() {
		// The Gson is built on each call so that a later change of strategy takes effect.
		return new GsonBuilder().registerTypeAdapterFactory(new ModelTypeAdapterFactory(serializationStrategy)).create().toJson(model);
	}

	@Override
	public Representation toRepresentation() {
		return new StringRepresentation(toJson(), MediaType.APPLICATION_JSON);
	}

	/** Sets a field: a value of its type as it is, any other through JSON (so an id makes a foreign model). */
	private void put(String property, Object value) {
		Field field = Schema.getAttributes(model.getClass()).getField(property);
		if (field == null)
			throw new IllegalArgumentException(model.getClass().getName() + " has no attribute " + property);
		try {
			// A value of a different type is converted through JSON. set("owner", 7) on a model
			// field yields a new model with only its id set to 7, and a Date put into a long field
			// becomes its epoch milliseconds.
			if (value != null && !field.getType().isInstance(value)) {
				JsonElement json = value instanceof JsonElement ? (JsonElement) value : GSON.toJsonTree(value);
				value = GSON.fromJson(json, field.getGenericType());
			}
			// A null on a primitive field makes Field.set throw IllegalArgumentException, which is
			// not caught here.
			field.set(model, value);
		} catch (IllegalAccessException ex) {
			throw new IllegalStateException(ex);
		}
	}

	private DataElement wrap(Object value) {
		if (value == null)
			return NullElement.INSTANCE;
		if (value instanceof Model) {
			OrmObjectElement element = new OrmObjectElement((Model<?, ?>) value);
			element.setSerializationStrategy(serializationStrategy);
			return element;
		}
		// Every collection, including a foreign collection, is read through and wrapped element by
		// element into an in-memory OrmCollectionElement.
		if (value instanceof Collection) {
			List<DataElement> elements = new ArrayList<DataElement>();
			for (Object item : (Collection<?>) value)
				elements.add(wrap(item));
			return new OrmCollectionElement(elements);
		}
		if (value instanceof Date)
			return new OrmPrimitiveElement(((Date) value).getTime());
		boolean primitive = value instanceof Number || value instanceof String || value instanceof Boolean || value instanceof Character;
		// Any other type, such as an enum, is kept as its toString text.
		return new OrmPrimitiveElement(primitive ? value : value.toString());
	}
}
