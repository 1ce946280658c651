/*
 * Converts models to and from JSON trees and writes java.util.Date values as epoch milliseconds.
 * For any Model subtype, create returns an adapter that writes by building a JsonObject with
 * toTree under the strategy's select and expansion trees, and reads by building a new instance
 * with fromTree, which fills it through merge or sets only its id. toTree recurses into expanded
 * foreign models and collections and narrows both trees by name at each level through subtree. The
 * strategy is fixed when the factory is built, so each strategy needs its own factory and Gson.
 */
package com.cydenex.datastore.serialization;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.j256.ormlite.dao.ForeignCollection;
import com.cydenex.datastore.schema.BlobDatabaseField;
import com.cydenex.datastore.schema.Model;
import com.cydenex.datastore.schema.ModelAttributes;
import com.cydenex.datastore.schema.PasswordField;
import com.cydenex.datastore.schema.Schema;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * Gson TypeAdapterFactory for models under a ModelSerializationStrategy (DEFAULT if none): only
 * @Expose fields, under their Gson names; a foreign model in full if expanded, else as its id
 * (id-field-only serialization) or as an object holding only the id; a foreign collection only
 * when expanded; @BlobDatabaseField fields only if asked. Reading takes a foreign
 * model from its id or from an object and encrypts @PasswordField values. Dates are epoch
 * milliseconds.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class ModelTypeAdapterFactory implements TypeAdapterFactory {

	private final ModelSerializationStrategy strategy;

	public ModelTypeAdapterFactory() {
		this(ModelSerializationPolicy.DEFAULT);
	}

	public ModelTypeAdapterFactory(ModelSerializationStrategy strategy) {
		// A null strategy falls back to DEFAULT, so write can call the strategy without null
		// checks.
		this.strategy = strategy == null ? ModelSerializationPolicy.DEFAULT : strategy;
	}

	@Override
	public <T> TypeAdapter<T> create(final Gson gson, TypeToken<T> type) {
		final Class<?> raw = type.getRawType();
		// getDelegateAdapter skips this factory, so the date adapter can hand input that is not an
		// integer on to the next Date adapter Gson has.
		if (raw == Date.class)
			return (TypeAdapter<T>) dates((TypeAdapter<Date>) gson.getDelegateAdapter(this, type));
		// Returning null lets Gson go on to its other factories for every type that is not a
		// model.
		if (!Model.class.isAssignableFrom(raw))
			return null;
		final TypeAdapter<JsonElement> trees = gson.getAdapter(JsonElement.class);
		return new TypeAdapter<T>() {
			@Override
			public void write(JsonWriter out, T value) throws IOException {
				try {
					// The select and expansion maps are read from the strategy on each write.
					trees.write(out, value == null ? JsonNull.INSTANCE : toTree(gson, (Model<?, ?>) value, strategy.getSelectingFields(), strategy.getExpansionTree()));
				} catch (SQLException ex) {
					// The SQLException comes from refreshing a foreign model or reading a foreign
					// collection; write may only throw IOException, so it is wrapped in Gson's
					// unchecked JsonIOException.
					throw new JsonIOException(ex);
				}
			}

			@Override
			public T read(JsonReader in) throws IOException {
				// Reading ignores the strategy, so every strategy reads the same JSON.
				return (T) fromTree(gson, raw, trees.read(in));
			}
		};
	}

	/** Sets the fields named in json on model, as reading would. */
	public static void merge(Gson gson, Object model, JsonObject json) {
		// Keys that match no attribute, or whose field lacks @Expose with deserialize on, are
		// skipped without error.
		ModelAttributes attrs = Schema.getAttributes(model.getClass());
		for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
			Field field = attrs.getField(entry.getKey());
			Expose expose = field == null ? null : field.getAnnotation(Expose.class);
			if (expose == null || !expose.deserialize())
				continue;
			// The value is converted by the caller's Gson, so a model-typed field becomes a
			// foreign model only if that Gson carries this factory.
			Object value = gson.fromJson(entry.getValue(), field.getGenericType());
			PasswordField password = field.getAnnotation(PasswordField.class);
			try {
				// Only String values are encrypted, and a new encryptor is built through its
				// no-argument constructor for each such field.
				if (password != null && value instanceof String)
					value = password.encryptorClass().newInstance().encryptPassword((String) value);
				// A JSON null on a primitive field is skipped and the field keeps its value,
				// because Field.set cannot store null in a primitive.
				if (value != null || !field.getType().isPrimitive())
					field.set(model, value);
			} catch (Exception ex) {
				throw new JsonParseException("Cannot set " + entry.getKey() + " of " + model.getClass().getName(), ex);
			}
		}
	}

	private JsonObject toTree(Gson gson, Model<?, ?> model, Map<String, ?> select, Map<String, ?> expand) throws SQLException {
		JsonObject json = new JsonObject();
		for (Map.Entry<String, Field> entry : Schema.getAttributes(model.getClass()).getColumns().entrySet()) {
			String name = entry.getKey();
			Field field = entry.getValue();
			Expose expose = field.getAnnotation(Expose.class);
			Object value = model.getFieldValue(name);
			// Null values are never written, so a null field and a field left out by select look
			// the same in the output.
			if (value == null || expose == null || !expose.serialize() || (select != null && !select.containsKey(name))
					|| (field.isAnnotationPresent(BlobDatabaseField.class) && !strategy.isBlobFieldSerialization()))
				continue;
			boolean expanded = expand != null && expand.containsKey(name);
			if (value instanceof Model) {
				Model<?, ?> foreign = (Model<?, ?>) value;
				String idName = Schema.getAttributes(foreign.getClass()).getIdField();
				// With id field "id" holding 7, id-only serialization writes 7 and any other
				// strategy writes {"id":7}.
				JsonObject idOnly = new JsonObject();
				idOnly.add(idName, gson.toJsonTree(foreign.getFieldValue(idName)));
				// refresh loads the foreign row only when the model has a DAO; without one its
				// fields in memory are written.
				if (expanded && foreign.getDao() != null)
					foreign.refresh();
				// Both trees are narrowed to this field's entry. A null select subtree writes
				// every field of the foreign model, but a null expansion subtree expands nothing
				// below it.
				json.add(name, expanded ? toTree(gson, foreign, subtree(select, name), subtree(expand, name))
						: strategy.isIdFieldOnlySerialization() ? idOnly.get(idName) : idOnly);
			} else if (value instanceof ForeignCollection) {
				// An unexpanded foreign collection is left out entirely, not written as ids.
				if (!expanded)
					continue;
				JsonArray array = new JsonArray();
				for (Object element : (Collection<?>) value)
					array.add(toTree(gson, (Model<?, ?>) element, subtree(select, name), subtree(expand, name)));
				json.add(name, array);
			} else {
				json.add(name, gson.toJsonTree(value, field.getGenericType()));
			}
		}
		return json;
	}

	private static Object fromTree(Gson gson, Class<?> type, JsonElement json) {
		if (json == null || json.isJsonNull())
			return null;
		try {
			Constructor<?> constructor = type.getDeclaredConstructor();
			constructor.setAccessible(true);
			Object model = constructor.newInstance();
			// Any JSON that is not an object is taken as the id, so reading 7 yields a new model
			// whose only set field is its id, 7.
			if (json.isJsonObject()) {
				merge(gson, model, json.getAsJsonObject());
			} else {
				ModelAttributes attrs = Schema.getAttributes(type);
				Field id = attrs.getField(attrs.getIdField());
				id.set(model, gson.fromJson(json, id.getGenericType()));
			}
			return model;
		} catch (JsonParseException ex) {
			// merge's JsonParseException is rethrown as it is, so its message naming the key
			// survives.
			throw ex;
		} catch (Exception ex) {
			throw new JsonParseException("Cannot read " + type.getName(), ex);
		}
	}

	private static Map<String, ?> subtree(Map<String, ?> tree, String name) {
		Object subtree = tree == null ? null : tree.get(name);
		// This returns null for a missing tree, a missing name, a value that is not a map, or an
		// empty map. For expand {"owner":{"company":null}}, the subtree under "owner" is
		// {"company":null}, and the subtree under "company" is null.
		return subtree instanceof Map && !((Map) subtree).isEmpty() ? (Map<String, ?>) subtree : null;
	}

	private static TypeAdapter<Date> dates(final TypeAdapter<Date> delegate) {
		return new TypeAdapter<Date>() {
			@Override
			public void write(JsonWriter out, Date value) throws IOException {
				if (value == null)
					out.nullValue();
				else
					out.value(value.getTime());
			}

			@Override
			public Date read(JsonReader in) throws IOException {
				if (in.peek() != JsonToken.STRING && in.peek() != JsonToken.NUMBER)
					return delegate.read(in);
				String text = in.nextString();
				// Integer text, quoted or not, becomes a Date: "1500" gives Date(1500). Other
				// text, such as decimals, goes to the delegate. A digit string outside the long
				// range throws NumberFormatException.
				return text.matches("-?\\d+") ? new Date(Long.parseLong(text)) : delegate.fromJsonTree(new JsonPrimitive(text));
			}
		};
	}
}
