package com.cydenex.datastore.serialization;

import com.google.gson.InstanceCreator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.EagerForeignCollection;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.support.ConnectionSource;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.sql.SQLException;

/**
 * Gson InstanceCreator for ORMLite ForeignCollection fields. The collection it makes only holds the
 * elements read from JSON; Model writes them, pointing to itself, once it is saved.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class ForeignCollectionInstanceCreator implements InstanceCreator<ForeignCollection<?>> {

	private final ConnectionSource connectionSource;

	public ForeignCollectionInstanceCreator(ConnectionSource connectionSource) {
		this.connectionSource = connectionSource;
	}

	@Override
	public ForeignCollection<?> createInstance(Type type) {
		try {
			// The type must be parameterized, e.g. ForeignCollection<Item>; a raw
			// ForeignCollection throws ClassCastException.
			return new Detached(DaoManager.createDao(connectionSource, (Class) ((ParameterizedType) type).getActualTypeArguments()[0]));
		} catch (SQLException ex) {
			// InstanceCreator cannot throw checked exceptions, so the SQLException is wrapped.
			throw new IllegalStateException(ex);
		}
	}

	/** A collection not yet tied to a parent row. */
	public static final class Detached<E> extends EagerForeignCollection<E, Object> {
		private static final long serialVersionUID = 1L;
		/**
		 * Transient: the DAO is not serialized with the collection.
		 */
		private final transient Dao<E, ?> elementDao;

		Detached(Dao<E, ?> elementDao) throws SQLException {
			// No DAO, parent or field is set; the collection only holds elements until attach.
			super(null, null, null, null, null, false);
			this.elementDao = elementDao;
		}

		/** Saves the elements with their foreign field set to the parent. */
		public void attach(Object parent) throws SQLException {
			// Null when the element class has no foreign field to this parent; elements are then
			// saved without a link.
			FieldType foreignField = elementDao.findForeignFieldType(parent.getClass());
			for (E element : this) {
				if (foreignField != null)
					foreignField.assignField(element, parent, true, null);
				// createOrUpdate, so attaching twice updates elements instead of duplicating them.
				elementDao.createOrUpdate(element);
			}
		}
	}
}
