/*
 * Collects a query in plain maps and lists that a parser reads back through the getters.
 * fieldIsEqualTo files each value under its attribute and the "eq" operator name, and
 * fieldIsOrderedBy keeps orderings in the order they were added. Expand and select paths are kept
 * as "/" strings and turned into nested trees only when asked. getRange, getArguments,
 * getOrderings and the path getters return the fields themselves, so adding to what they return
 * changes this query.
 */
package com.cydenex.datastore.schema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A store-independent query: arguments per attribute (attribute, operator name, value), orderings
 * and a range. Attributes are Gson names, column names or "/" paths through foreign fields.
 */
public class Query {

	/** The operators; their names are QueryParser's method names. */
	public enum Operator {
		/**
		 * EQ and NOP have an empty URL suffix, so an equality parameter is the bare field name,
		 * while NE is written as the field name followed by "[ne]".
		 */
		EQ("eq", ""), NE("ne", "[ne]"), LT("lt", "[lt]"), LTE("lte", "[lte]"), GT("gt", "[gt]"),
		GTE("gte", "[gte]"), IN("in", "[in]"), NOT_IN("notIn", "[notIn]"), IS_NULL("isNull", "[isNull]"),
		NOT_NULL("notNull", "[notNull]"), BETWEEN("between", "[between]"), LIKE("like", "[like]"),
		NOP("nop", "");

		private final String name;
		private final String url;

		Operator(String name, String url) {
			this.name = name;
			this.url = url;
		}

		/**
		 * Matches the lower-case name such as "notIn", not the constant name "NOT_IN"; an unknown
		 * or null name yields NOP instead of throwing.
		 */
		public static Operator fromString(String name) {
			for (Operator op : values()) {
				if (op.name.equals(name))
					return op;
			}
			return NOP;
		}

		/** What follows the field name in a URL query parameter. */
		public String getOperatorForURL() {
			return url;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/** Query options; toString() is the URL parameter name. */
	public enum Option {
		DISTINCT, GROUPBY, SKIP, TOP, ORDERBY, EXPAND, SELECT;

		@Override
		public String toString() {
			return "$" + name().toLowerCase();
		}
	}

	public enum Ordering {
		ASCENDING("asc"), DESCENDING("desc");

		private final String direction;

		Ordering(String direction) {
			this.direction = direction;
		}

		@Override
		public String toString() {
			return direction;
		}
	}

	/**
	 * Attribute to (operator name to value); insertion order is the order attributes were first
	 * given.
	 */
	private final Map<String, Map<String, ?>> arguments = new LinkedHashMap<String, Map<String, ?>>();
	private final Map<String, String> orderings = new LinkedHashMap<String, String>();
	private final Map<String, Long> range = new HashMap<String, Long>();
	private final List<String> expandingFieldPaths = new ArrayList<String>();
	private final List<String> selectFieldPaths = new ArrayList<String>();
	private boolean distinct;
	private String groupBy;

	@SuppressWarnings("unchecked")
	public Query fieldIsEqualTo(String field, Object value) {
		// A second call for the same field replaces its earlier "eq" value but keeps any other
		// operators already stored under that field.
		Map<String, Object> ops = (Map<String, Object>) arguments.get(field);
		if (ops == null) {
			ops = new LinkedHashMap<String, Object>();
			arguments.put(field, ops);
		}
		ops.put(Operator.EQ.toString(), value);
		return this;
	}

	public Query fieldIsOrderedBy(String field, Ordering ordering) {
		// Giving a field a new direction overwrites the old one but keeps the field's first
		// position in the ordering.
		orderings.put(field, ordering.toString());
		return this;
	}

	public boolean isResultDistinct() {
		return distinct;
	}

	public String getGroupBy() {
		return groupBy;
	}

	public Map<String, Long> getRange() {
		return range;
	}

	public Map<String, String> getOrderings() {
		return orderings;
	}

	public Map<String, Map<String, ?>> getArguments() {
		return arguments;
	}

	public List<String> getExpandingFieldPaths() {
		return expandingFieldPaths;
	}

	public List<String> getSelectFieldPaths() {
		return selectFieldPaths;
	}

	public Map<String, ?> getExpandingFields() {
		return toTree(expandingFieldPaths);
	}

	public Map<String, ?> getSelectFields() {
		return toTree(selectFieldPaths);
	}

	/** A value as it is written in a URL: lists are joined with commas. */
	public static String getArgumentValue(Object value) {
		// For example a list [1, 2, 3] becomes "1,2,3"; any other value goes through
		// String.valueOf, so null becomes "null".
		if (value instanceof List<?>) {
			StringBuilder sb = new StringBuilder();
			for (Object item : (List<?>) value) {
				if (sb.length() > 0)
					sb.append(',');
				sb.append(item);
			}
			return sb.toString();
		}
		return String.valueOf(value);
	}

	/** Paths "a/b" as nested maps {a={b={}}}; null when there are none. */
	@SuppressWarnings("unchecked")
	private static Map<String, ?> toTree(List<String> paths) {
		// Returning null for no paths, not an empty map, tells callers that nothing is expanded or
		// selected.
		if (paths.isEmpty())
			return null;
		Map<String, Object> tree = new LinkedHashMap<String, Object>();
		// Paths sharing a prefix reuse its node, so ["a/b", "a/c"] gives {a={b={}, c={}}}; only
		// the outer map is wrapped as unmodifiable.
		for (String path : paths) {
			Map<String, Object> node = tree;
			for (String name : path.split("/")) {
				Map<String, Object> child = (Map<String, Object>) node.get(name);
				if (child == null) {
					child = new LinkedHashMap<String, Object>();
					node.put(name, child);
				}
				node = child;
			}
		}
		return Collections.unmodifiableMap(tree);
	}
}
