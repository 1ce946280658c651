package com.cydenex.datastore.schema;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The persisted fields of a model class (ORMLite @DatabaseField and @ForeignCollectionField, its
 * superclasses included), keyed by their Gson name. An attribute can be named by its Gson name, its
 * Java field name or its column name.
 */
public class ModelAttributes {

	private final Class<?> type;
	private final Map<String, Field> columns = new LinkedHashMap<String, Field>();
	private final Map<String, Field> aliases = new HashMap<String, Field>();
	private String idField;

	public ModelAttributes(Class<?> type) {
		this.type = type;
		// Subclass fields are visited first. When names collide, the superclass field is put later
		// and wins in columns, aliases and idField.
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				DatabaseField db = field.getAnnotation(DatabaseField.class);
				// Kept: @DatabaseField fields with persisted true, and @ForeignCollectionField
				// fields that have no @DatabaseField.
				if (db == null ? !field.isAnnotationPresent(ForeignCollectionField.class) : !db.persisted())
					continue;
				// Model reads and sets these fields by reflection, protected and private ones
				// included.
				field.setAccessible(true);
				SerializedName serializedName = field.getAnnotation(SerializedName.class);
				String name = serializedName == null ? field.getName() : serializedName.value();
				columns.put(name, field);
				aliases.put(field.getName(), field);
				// Example: a foreign field "owner" with no columnName is also found as "owner_id".
				aliases.put(columnName(field), field);
				// Any of the three id forms counts as the id.
				if (db != null && (db.id() || db.generatedId() || db.generatedIdSequence().length() > 0))
					idField = name;
			}
		}
	}

	public String getTableName() {
		return DatabaseTableConfig.extractTableName(type);
	}

	/** The Gson name of the id field. */
	public String getIdField() {
		return idField;
	}

	/** The field of an attribute, or null if the class has no such attribute. */
	public Field getField(String attr) {
		Field field = columns.get(attr);
		// Gson names are tried first, so they win over a Java or column name that another field
		// uses.
		return field == null ? aliases.get(attr) : field;
	}

	/** Persisted fields by Gson name. */
	public Map<String, Field> getColumns() {
		// A read-only view in visiting order, subclass fields first.
		return Collections.unmodifiableMap(columns);
	}

	public String getColumnName(String attr) {
		// Unknown attributes throw IllegalArgumentException.
		return columnName(field(attr));
	}

	/** The foreign key column of this class that points to parentType. */
	public String getColumnName(Class<?> parentType) {
		for (Field field : columns.values()) {
			// The first match in column order wins; the field's type may be parentType or a
			// supertype of it.
			if (isForeign(field) && field.getType().isAssignableFrom(parentType))
				return columnName(field);
		}
		throw new IllegalArgumentException(type.getName() + " has no foreign field of " + parentType.getName());
	}

	/** The Java type of the column; for a foreign field the type of the foreign id. */
	public Class<?> getColumnType(String attr) {
		Field field = field(attr);
		if (!isForeign(field))
			return field.getType();
		ModelAttributes foreign = Schema.getAttributes(field.getType());
		// Example: a foreign field of a User type yields String, the type of its username id. A
		// foreign class with no id field throws IllegalArgumentException.
		return foreign.field(foreign.getIdField()).getType();
	}

	/** The field's generic type; for a foreign collection its element type. */
	public Type getColumnGenericType(String attr) {
		Field field = field(attr);
		Type generic = field.getGenericType();
		// Example: ForeignCollection<Item> gives Item; a raw collection type is returned as it
		// stands.
		return isForeignCollection(attr) && generic instanceof ParameterizedType ? ((ParameterizedType) generic).getActualTypeArguments()[0] : generic;
	}

	public boolean isForeignField(String attr) {
		// False for unknown attributes.
		return isForeign(getField(attr));
	}

	public boolean isForeignCollection(String attr) {
		Field field = getField(attr);
		return field != null && field.isAnnotationPresent(ForeignCollectionField.class);
	}

	/** Gson names of the @PasswordField fields. */
	public List<String> getPasswordFields() {
		List<String> result = new ArrayList<String>();
		for (Map.Entry<String, Field> entry : columns.entrySet()) {
			if (entry.getValue().isAnnotationPresent(PasswordField.class))
				result.add(entry.getKey());
		}
		return result;
	}

	public boolean isPasswordColumn(String attr) {
		Field field = getField(attr);
		return field != null && field.isAnnotationPresent(PasswordField.class);
	}

	public boolean isTemporaryPasswordColumn(String attr) {
		Field field = getField(attr);
		PasswordField password = field == null ? null : field.getAnnotation(PasswordField.class);
		return password != null && password.temporary();
	}

	private Field field(String attr) {
		Field field = getField(attr);
		if (field == null)
			throw new IllegalArgumentException(type.getName() + " has no attribute " + attr);
		return field;
	}

	private static boolean isForeign(Field field) {
		DatabaseField db = field == null ? null : field.getAnnotation(DatabaseField.class);
		return db != null && db.foreign();
	}

	/** The column name as ORMLite makes it: columnName, else the field name (plus "_id" for a foreign field). */
	private static String columnName(Field field) {
		DatabaseField db = field.getAnnotation(DatabaseField.class);
		// Without @DatabaseField the field must carry @ForeignCollectionField, which the
		// constructor ensures for every stored field.
		String name = db == null ? field.getAnnotation(ForeignCollectionField.class).columnName() : db.columnName();
		return name.length() > 0 ? name : db != null && db.foreign() ? field.getName() + "_id" : field.getName();
	}
}
