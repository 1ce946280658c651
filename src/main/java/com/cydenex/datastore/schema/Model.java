package com.cydenex.datastore.schema;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.cydenex.datastore.serialization.ForeignCollectionInstanceCreator;
import com.cydenex.datastore.serialization.ModelSerializationStrategy;
import com.cydenex.datastore.serialization.ModelTypeAdapterFactory;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * Base of the ORMLite models of a store: finders, counts and deletes by Query (through
 * QueryParser, "/" paths through foreign fields included), and models read from and merged with
 * JSON (through ModelTypeAdapterFactory).
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public abstract class Model<T extends Model<T, ID>, ID> extends BaseDaoEnabled<T, ID> {

	/** Hooks around createOrUpdate. */
	public interface Callback {

		void beforeCreate(Model<?, ?> model) throws SQLException;

		void beforeUpdate(Model<?, ?> model) throws SQLException;

		void created(Model<?, ?> model) throws SQLException;

		void updated(Model<?, ?> model) throws SQLException;
	}

	public static <M extends Model<?, ?>> M find(ConnectionSource cs, Class<?> type, Object id) throws SQLException {
		// ORMLite gives null when no row has this id; the cast to M is unchecked.
		return (M) dao(cs, type).queryForId(id);
	}

	public static <M extends Model<?, ?>> List<M> find(ConnectionSource cs, Class<M> type, Query query) throws SQLException {
		// A null query returns every row of the table.
		return queryBuilder(cs, type, query, false).query();
	}

	/** The rows of a query, read one by one. */
	public static CloseableIterator<? extends Model<?, ?>> fetch(ConnectionSource cs, Class<?> type, Query query) throws SQLException {
		// The caller must close the iterator, which holds the statement and its connection open
		// until then.
		return dao(cs, type).iterator(queryBuilder(cs, type, query, false).prepare());
	}

	public static long countOf(ConnectionSource cs, Class<?> type, Query query) throws SQLException {
		// The count flag tells QueryParser it is building a count query, so it can leave out what
		// a count cannot use.
		return dao(cs, type).countOf(queryBuilder(cs, type, query, true).setCountOf(true).prepare());
	}

	public static int delete(ConnectionSource cs, Class<?> type, Query query) throws SQLException {
		DeleteBuilder builder = dao(cs, type).deleteBuilder();
		new QueryParser().parse(query, builder, type);
		return builder.delete();
	}

	/** A new model from JSON; it has no DAO yet. */
	public static <M> M fromJson(JsonObject json, ForeignCollectionInstanceCreator creator, Class<M> type) {
		return gson(creator).fromJson(json, type);
	}

	/** The value of an attribute named as in Query, or null if there is no such attribute. */
	public Object getFieldValue(String name) {
		Field field = Schema.getAttributes(getClass()).getField(name);
		try {
			// ModelAttributes makes every field accessible, so this exception is not expected.
			return field == null ? null : field.get(this);
		} catch (IllegalAccessException ex) {
			throw new IllegalStateException(ex);
		}
	}

	public int create(ConnectionSource cs) throws SQLException {
		// BaseDaoEnabled.create needs a DAO, so it is set first.
		setDao(dao(cs, getClass()));
		return create();
	}

	/** Sets the members of json on this model and writes it. */
	public int update(JsonObject json, ForeignCollectionInstanceCreator creator) throws SQLException {
		ModelTypeAdapterFactory.merge(gson(creator), this, json);
		// This model must already have a DAO, from create or from being read through one.
		int result = update();
		// Collections are attached after the row is written, so their elements point to an
		// existing row.
		attachCollections();
		return result;
	}

	/** Creates the row, or updates it with the members of json only. */
	public void createOrUpdate(ConnectionSource cs, JsonObject json, Callback callback) throws SQLException {
		save(cs, json, null, callback);
	}

	/** Creates the row, or updates it with the fields the strategy selects (all if it selects none). */
	public void createOrUpdate(ConnectionSource cs, ModelSerializationStrategy strategy, Callback callback) throws SQLException {
		// A null strategy, or one that selects nothing, writes every field of this model.
		save(cs, null, strategy == null ? null : strategy.getSelectingFields(), callback);
	}

	private void save(ConnectionSource cs, JsonObject json, Map<String, ?> selected, Callback callback) throws SQLException {
		// With no connection source, the DAO already set is used.
		if (cs != null)
			setDao(dao(cs, getClass()));
		if (dao == null)
			throw new SQLException("No DAO set on " + getClass().getName());
		ID id = dao.extractId((T) this);
		// A model without an id, or whose id has no row, is created instead of updated.
		T stored = id == null ? null : dao.queryForId(id);
		if (stored == null) {
			if (callback != null)
				callback.beforeCreate(this);
			dao.create((T) this);
			if (callback != null)
				callback.created(this);
		} else {
			ModelAttributes attrs = Schema.getAttributes(getClass());
			if (json != null)
				ModelTypeAdapterFactory.merge(gson(new ForeignCollectionInstanceCreator(dao.getConnectionSource())), stored, json);
			try {
				for (Map.Entry<String, Field> entry : attrs.getColumns().entrySet()) {
					// With a strategy, unselected columns take their stored values and selected
					// ones keep this model's. With neither JSON nor selection, nothing is copied.
					if (json != null || (selected != null && !selected.containsKey(entry.getKey())))
						entry.getValue().set(this, stored.getFieldValue(entry.getKey()));
				}
			} catch (IllegalAccessException ex) {
				throw new SQLException(ex);
			}
			if (callback != null)
				callback.beforeUpdate(this);
			dao.update((T) this);
			if (callback != null)
				callback.updated(this);
		}
		// Runs after create as well as update, so a generated id is set before elements point to
		// it.
		attachCollections();
	}

	/** Saves the elements that JSON put in foreign collections, now that this row exists. */
	private void attachCollections() throws SQLException {
		for (String name : Schema.getAttributes(getClass()).getColumns().keySet()) {
			Object value = getFieldValue(name);
			// Only collections made from JSON are saved here; collections loaded from the database
			// are left alone.
			if (value instanceof ForeignCollectionInstanceCreator.Detached)
				((ForeignCollectionInstanceCreator.Detached<?>) value).attach(this);
		}
	}

	private static Dao dao(ConnectionSource cs, Class<?> type) throws SQLException {
		if (type == null)
			throw new SQLException("No model class.");
		return DaoManager.createDao(cs, type);
	}

	private static QueryBuilder queryBuilder(ConnectionSource cs, Class<?> type, Query query, boolean count) throws SQLException {
		QueryBuilder builder = dao(cs, type).queryBuilder();
		if (query != null)
			new QueryParser().parse(query, count, builder, cs, type);
		return builder;
	}

	private static Gson gson(ForeignCollectionInstanceCreator creator) {
		GsonBuilder builder = new GsonBuilder().registerTypeAdapterFactory(new ModelTypeAdapterFactory());
		// Without a creator, Gson has no way to build ForeignCollection fields.
		return (creator == null ? builder : builder.registerTypeAdapter(ForeignCollection.class, creator)).create();
	}
}
