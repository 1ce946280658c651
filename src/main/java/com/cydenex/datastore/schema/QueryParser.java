/*
 * Translates a Query object into ORMLite builder calls: orderings, range, group-by and distinct go
 * straight onto a QueryBuilder, and the argument map becomes an AND-chained WHERE clause. Each
 * attribute path is split on slashes. A one-segment path is matched against a column of the
 * current type, while a longer path left-joins a builder for the related type and recurses into
 * it. Operators are dispatched by reflection to the private method of the same name, which
 * converts the raw value to the column's type through a factory-built, cached deserializer. The
 * parse methods overwrite connectionSource and attributes on each call, so these fields hold state
 * from the latest call on the instance.
 */
package com.cydenex.datastore.schema;

import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.lang.reflect.Method;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class QueryParser {

    // ~ Static fields/initializers ---------------------------------------------------------------

    private final static String KEY_WHERE_CLAUSE = "__where__";
    private final static String KEY_STATEMENT = "__statement__";

    /**
     * Message for every failure while turning arguments into clauses, such as an unknown operator
     * or a value of the wrong shape; the original exception is kept as the cause.
     */
    private final static String ERROR_SQL_SYNTAX = "You have an error in your SQL syntax";
    /**
     * Message used when the query, or the connection or builder a parse method needs, is null.
     */
    private final static String ERROR_NULL_POINTER = "At least one of the required parameter(s) is missing";

    // ~ Instance fields --------------------------------------------------------------------------

    private ConnectionSource connectionSource;
    /**
     * Attributes of the type passed to the latest parse call; parseOrderings uses them to map
     * attribute names to column names.
     */
    private ModelAttributes attributes;

    /**
     * Deserializers found per type, filled lazily by getDeserializer; types that fall back to
     * DEFAULT are not stored.
     */
    private final Map<TypeToken<?>, QueryDeserializer<?>> deserializers = new HashMap<TypeToken<?>, QueryDeserializer<?>>();
    /**
     * Factories tried in list order by getDeserializer; the first to return a deserializer for a
     * type wins.
     */
    private final List<QueryDeserializerFactory> factories = new ArrayList<QueryDeserializerFactory>();

    // ~ Constructors -----------------------------------------------------------------------------

    public QueryParser() {
        factories.add(QueryDeserializers.STRING_FACTORY);
        factories.add(QueryDeserializers.BIG_DECIMAL_FACTORY);
        factories.add(QueryDeserializers.BIG_INTEGER_FACTORY);
        factories.add(QueryDeserializers.BOOLEAN_FACTORY);
        factories.add(QueryDeserializers.BYTE_FACTORY);
        factories.add(QueryDeserializers.DOULBE_FACTORY);
        factories.add(QueryDeserializers.FLOAT_FACTORY);
        factories.add(QueryDeserializers.INET_ADDRESS_FACTORY);
        factories.add(QueryDeserializers.INTEGER_FACTORY);
        factories.add(QueryDeserializers.LONG_FACTORY);
        factories.add(QueryDeserializers.NUMBER_FACTORY);
        factories.add(QueryDeserializers.SHORT_FACTORY);
        factories.add(QueryDeserializers.URI_FACTORY);
        factories.add(QueryDeserializers.URL_FACTORY);
        factories.add(QueryDeserializers.UUID_FACTORY);
        factories.add(QueryDeserializers.ENUM_FACTORY);
        // The three date classes share the DATE deserializer, with one factory each.
        factories.add(QueryDeserializers.newFactory(Date.class, QueryDeserializers.DATE));
        factories.add(QueryDeserializers.newFactory(Timestamp.class, QueryDeserializers.DATE));
        factories.add(QueryDeserializers.newFactory(java.sql.Date.class, QueryDeserializers.DATE));
    }

    // ~ API methods ------------------------------------------------------------------------------

    public <T> QueryBuilder<T, ?> parse(Query query, QueryBuilder<T, ?> statementBuilder, ConnectionSource connection, Class<T> type) throws SQLException {
        return this.parse(query, false, statementBuilder, connection, type);
    }

    /**
     * Applies every part of the query to the given builder and returns that same builder. A count
     * query skips ordering and paging because only the row count is wanted; grouping, distinct and
     * the argument filters still apply.
     */
    public <T> QueryBuilder<T, ?> parse(Query query, boolean isCountQuery, QueryBuilder<T, ?> statementBuilder, ConnectionSource connection, Class<T> type) throws SQLException {
        if (connection == null || query == null) {
            throw new SQLException(ERROR_NULL_POINTER);
        }

        // Stored so that joins and sub-queries built later in this call use the same connection.
        connectionSource = connection;
        this.attributes = Schema.getAttributes(type);

        if (!isCountQuery) {

            this.parseOrderings(query.getOrderings(), statementBuilder);
            this.parseRange(query.getRange(), statementBuilder);
        }

        this.parseGroupBy(query.getGroupBy(), statementBuilder);
        this.parseDistinct(query.isResultDistinct(), statementBuilder);
        this.parseArguments(query.getArguments(), type, statementBuilder);

        return statementBuilder;
    }

    /**
     * Delete form: only argument filters apply. Joins need a QueryBuilder under KEY_STATEMENT, so
     * attribute paths here must have a single segment; a longer path ends in the syntax-error
     * SQLException.
     */
    public <T> StatementBuilder<T, ?> parse(Query query, DeleteBuilder<T, ?> statementBuilder, Class<T> type) throws SQLException {
        if (statementBuilder == null || query == null) {
            throw new SQLException(ERROR_NULL_POINTER);
        }

        this.attributes = Schema.getAttributes(type);
        this.parseArguments(query.getArguments(), type, statementBuilder);

        return statementBuilder;
    }

    // ~ Helper methods ---------------------------------------------------------------------------

    private <T> void parseOrderings(Map<String, String> orderings, QueryBuilder<T, ?> statementBuilder) {
        if (statementBuilder == null)
            return;

        // Each entry maps an attribute name to a direction; the ORDER BY terms follow the map's
        // iteration order.
        Set<String> columns = orderings.keySet();
        for (String name : columns) {
            String sortDirection = orderings.get(name);
            // Any direction string other than ASCENDING's sorts descending.
            boolean ascending = sortDirection.equals(Query.Ordering.ASCENDING.toString());
            statementBuilder.orderBy(attributes.getColumnName(name), ascending);
        }
    }

    private <T> void parseRange(Map<String, Long> range, QueryBuilder<T, ?> statementBuilder) throws SQLException {
        if (statementBuilder == null || range == null)
            return;

        // 'low' is the number of rows to skip and 'high' the number of rows to return, not an end
        // index; absent or negative values are ignored. Example: low 20, high 10 gives OFFSET 20
        // LIMIT 10.
        Long offset = range.get("low");
        if (offset != null && offset >= 0)
            statementBuilder.offset(offset);

        // With a usable offset but no usable limit, Long.MAX_VALUE is set as the limit so every
        // row after the offset is returned.
        Long limit = range.get("high");
        if (limit != null && limit >= 0)
            statementBuilder.limit(limit);
        else if (offset != null && offset >= 0)
            statementBuilder.limit(Long.MAX_VALUE);

    }

    private <T> void parseGroupBy(String columnName, QueryBuilder<T, ?> statementBuilder)
            throws SQLException {

        // The name is passed to groupBy as given, with no attribute-to-column translation.
        if (statementBuilder != null && columnName != null)
            statementBuilder.groupBy(columnName);
    }

    private <T> void parseDistinct(boolean resultShouldBeDistinct,
            QueryBuilder<T, ?> statementBuilder) throws SQLException {

        // Distinct is only ever switched on; false leaves the builder as it was.
        if (statementBuilder != null && resultShouldBeDistinct)
            statementBuilder.distinct();
    }

    /**
     * Expects attribute path mapped to (operator name mapped to raw value), e.g. {"owner/name":
     * {"eq": "Bob"}}; null operator maps are skipped.
     */
    @SuppressWarnings("unchecked")
    private <T> void parseArguments(Map<String, Map<String, ?>> args, Class<T> schemaType,
                                    StatementBuilder<T, ?> statementBuilder) throws SQLException {
        if (statementBuilder == null || args == null)
            return;

        try {
            // A fresh map per call holds the root builder and, as conditions are added, its Where
            // chain and one sub-map per joined attribute, so every argument in this call ANDs onto
            // the same chain.
            Map<String, Object> queries = new HashMap<String, Object>();
            queries.put(KEY_STATEMENT, statementBuilder);

            Set<String> attrs = args.keySet();
            for (String attributeName : attrs) {
                Map<String, ?> operation = args.get(attributeName);
                if (operation == null)
                    continue;

                Set<String> operators = operation.keySet();
                for (String operator : operators) {

                    Object value = operation.get(operator);
                    // Paths split on '/' with surrounding spaces dropped, so "owner / name" gives
                    // [owner, name].
                    this.parseQueryArgument(operator, queries, schemaType, Arrays.asList(attributeName.split("\\s*/\\s*")), value);
                }
            }
        } catch (Exception ex) {
            // Any failure, a SQLException from a nested call included, is rethrown as a syntax
            // error with the failure as cause.
            throw new SQLException(ERROR_SQL_SYNTAX, ex);
        }
    }

    /**
     * Handles one operator on an attribute path. One segment adds a condition to this map's Where
     * chain; more segments require the first to be a foreign field or collection, join its type
     * once, and recurse with the rest of the path against the joined builder's map.
     */
    protected <T> void parseQueryArgument(String operator,
                                          Map<String, Object> queries,
                                          Class<T> schemaType,
                                          List<String> attributeNames,
                                          Object value) throws SQLException {
        // A null or empty path adds nothing.
        int attrNamesCount = (attributeNames == null) ? 0 : attributeNames.size();
        if (attrNamesCount == 0)
            return;

        String currentAttrName = attributeNames.get(0);
        // Looked up for schemaType rather than from the attributes field, since recursive calls
        // pass the joined type here.
        ModelAttributes attrs = Schema.getAttributes(schemaType);

        if (attrNamesCount == 1) {

            Where<T, ?> where = (Where<T, ?>) queries.get(KEY_WHERE_CLAUSE);
            // The first condition opens the builder's WHERE; each later one is chained with AND,
            // so separate arguments must all hold.
            if (where == null) {

                StatementBuilder<T, ?> sb = (StatementBuilder<T, ?>) queries.get(KEY_STATEMENT);
                where = sb.where();

            } else {
                where = where.and();
            }

            try {
                // The operator string must be the exact name of one of the private condition
                // methods below, such as eq, gte, notIn or between; an unknown name throws
                // NoSuchMethodException, rethrown as a syntax error.
                Method method = this.getClass().getDeclaredMethod(operator, Where.class, String.class, Object.class, QueryDeserializer.class, java.lang.reflect.Type.class);

                String columnName = attrs.getColumnName(currentAttrName);
                Class<?> dataType = attrs.getColumnType(currentAttrName);
                // The column's Java type picks the deserializer that turns the raw value into the
                // bound argument.
                QueryDeserializer<?> deserializer = this.getDeserializer(dataType);

                // A list given to an operator other than in or notIn is applied once per element,
                // joined by AND; e.g. {"age": {"gt": [18, 21]}} gives age column > 18 AND age
                // column > 21.
                if (value instanceof List<?> && !takesList(operator)) {
                    int count = 0;
                    for (Object val : (List<?>) value) {
                        if (count > 0) {
                            where = where.and();
                        }

                        where = (Where<T, ?>) method.invoke(this, where, columnName, val, deserializer, dataType);
                        count++;
                    }
                } else {
                    where = (Where<T, ?>) method.invoke(this, where, columnName, value, deserializer, dataType);
                }

                // The chain's latest element is stored so the next condition on this builder ANDs
                // onto it.
                queries.put(KEY_WHERE_CLAUSE, where);
            } catch (Exception ex) {
                throw new SQLException(ERROR_SQL_SYNTAX, ex);
            }

        } else {

            if (attrs.isForeignField(currentAttrName) || attrs.isForeignCollection(currentAttrName)) {

                // The type whose table the joined builder queries and whose attributes resolve the
                // rest of the path.
                Class<?> foreignType = (Class<?>) attrs.getColumnGenericType(currentAttrName);
                Map<String, Object> fieldQueries = (Map<String, Object>) queries.get(currentAttrName);
                // One join per attribute name per builder: later paths with the same first
                // segment, e.g. owner/name and owner/age, reuse the sub-map and extend its Where
                // chain instead of joining again.
                if (fieldQueries == null) {

                    fieldQueries = this.getFieldQueryMap(foreignType);
                    queries.put(currentAttrName, fieldQueries);

                    QueryBuilder<?, ?> fieldQb = (QueryBuilder<?, ?>) fieldQueries.get(KEY_STATEMENT);
                    QueryBuilder<?, ?> currentQb = (QueryBuilder<?, ?>) queries.get(KEY_STATEMENT);
                    // This level's builder is cast to QueryBuilder here, since the join is made
                    // through QueryBuilder.leftJoin.
                    currentQb.leftJoin(fieldQb);
                }

                List<String> attrNames = attributeNames.subList(1, attrNamesCount);
                // When the rest of the path is a single attribute of a foreign collection, the
                // overload that also takes the parent type is used so extra list values become
                // sub-queries; otherwise the remaining path is parsed against the joined type.
                if (attrNames.size() == 1 && attrs.isForeignCollection(currentAttrName)) {
                    this.parseQueryArgument(operator, fieldQueries, schemaType, foreignType, attrNames.get(0), value);
                } else {
                    this.parseQueryArgument(operator, fieldQueries, foreignType, attrNames, value);
                }
            } else {
                // A multi-segment path whose first segment is neither a foreign field nor a
                // foreign collection is rejected.
                throw new SQLException(ERROR_SQL_SYNTAX);
            }
        }

    }


    /**
     * Adds a condition on attributeName of the collection element type schemaType, inside the
     * joined builder's map. A non-list value, or the first value of a list, goes onto the joined
     * Where chain as in the other overload.
     */
    @SuppressWarnings("unchecked")
    protected <P, T> void parseQueryArgument(String operator,
                                             Map<String, Object> queries,
                                             Class<P> parentType,
                                             Class<T> schemaType,
                                             String attributeName,
                                             Object value) throws SQLException {

        ModelAttributes attrs = Schema.getAttributes(schemaType);
        Where<T, ?> where = (Where<T, ?>) queries.get(KEY_WHERE_CLAUSE);
        if (where == null) {

            StatementBuilder<T, ?> sb = (StatementBuilder<T, ?>) queries.get(KEY_STATEMENT);
            where = sb.where();

        } else {
            where = where.and();
        }

        try {
            Method method = this.getClass().getDeclaredMethod(operator, Where.class, String.class, Object.class, QueryDeserializer.class, java.lang.reflect.Type.class);

            String columnName = attrs.getColumnName(attributeName);
            Class<?> dataType = attrs.getColumnType(attributeName);
            QueryDeserializer<?> deserializer = this.getDeserializer(dataType);

            if (value instanceof List<?> && !takesList(operator)) {
                int count = 0;
                for (Object val : (List<?>) value) {
                    if (count > 0) {
                        // Each further value is matched through a sub-query selecting the parent column
                        QueryBuilder<?, ?> subQb = this.getQueryBuilder(schemaType);
                        // The sub-query selects the column attrs maps to parentType, and the outer
                        // clause requires that column to be IN its results; with a list [a, b], a
                        // is matched on the joined row and b through a separate sub-query over the
                        // element table.
                        subQb.selectColumns(attrs.getColumnName(parentType));
                        method.invoke(this, subQb.where(), columnName, val, deserializer, dataType);

                        where.and().in(attrs.getColumnName(parentType), subQb);
                    } else {
                        where = (Where<T, ?>) method.invoke(this, where, columnName, val, deserializer, dataType);
                    }
                    count++;
                }
            } else {
                where = (Where<T, ?>) method.invoke(this, where, columnName, value, deserializer, dataType);
            }

            queries.put(KEY_WHERE_CLAUSE, where);

        } catch (Exception ex) {
            throw new SQLException(ERROR_SQL_SYNTAX, ex);
        }
    }

    // ~ Query preparations -------------------------------------------------------------------

    private <T> QueryBuilder<T, ?> getQueryBuilder(Class<T> type) throws SQLException {
        // Builds a fresh builder through a DAO on connectionSource, so that field must already be
        // set.
        Dao<T, ?> dao = DaoManager.createDao(this.connectionSource, type);
        return dao.queryBuilder();
    }

    /**
     * Seeds a sub-map for a joined type with its own builder; its Where chain is added on the
     * first condition.
     */
    private <T> Map<String, Object> getFieldQueryMap(Class<T> type) throws SQLException {

        QueryBuilder<T, ?> fieldQb = this.getQueryBuilder(type);
        Map<String, Object> result = new HashMap<String, Object>();
        result.put(KEY_STATEMENT, fieldQb);

        return result;
    }

    /** in and notIn take the whole list of values; other operators take each value of a list in turn. */
    private static boolean takesList(String operator) {
        return Query.Operator.IN.toString().equals(operator) || Query.Operator.NOT_IN.toString().equals(operator);
    }

    // ~ Deserializer methods ---------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    private <T> QueryDeserializer<?> getDeserializer(TypeToken<?> type) {
        // A cached deserializer is returned first; otherwise factories are tried in registration
        // order and the first non-null result is cached for the type. If none fits, DEFAULT is
        // returned uncached, so the factory scan repeats for that type next time.
        QueryDeserializer<?> deserializer = deserializers.get(type);
        if (deserializer == null) {

            Iterator<QueryDeserializerFactory> iterator = factories.iterator();
            while (iterator.hasNext()) {
                QueryDeserializerFactory factory = iterator.next();

                QueryDeserializer<?> candidate = factory.create((TypeToken<T>) type);
                if (candidate != null) {
                    deserializers.put(type, candidate);
                    deserializer = candidate;
                    break;
                }
            }

            if (deserializer == null) {
                deserializer = QueryDeserializers.DEFAULT;
            }
        }

        return deserializer;
    }

    private <T> QueryDeserializer<?> getDeserializer(Class<T> type) {
        // Wraps the Class in a TypeToken so lookups use the same key form as the cache.
        return this.getDeserializer(TypeToken.get(type));
    }

    /**
     * Each comparison method converts the raw value to the column type before binding it;
     * deserializer failures surface as the syntax-error SQLException.
     */
    @SuppressWarnings("unchecked")
    private <T> Where<T, ?> eq(Where<T, ?> where,
                                   String columnName,
                                   Object val,
                                   QueryDeserializer<?> deserializer,
                                   java.lang.reflect.Type type) throws SQLException {
        try {
            return where.eq(columnName, ((QueryDeserializer<Object>) deserializer).deserialize(val, type));
        } catch (Exception ex) {
            throw new SQLException(ERROR_SQL_SYNTAX, ex);
        }
    }

    @SuppressWarnings("unchecked")
    private <T> Where<T, ?> lt(Where<T, ?> where,
                                   String columnName,
                                   Object val,
                                   QueryDeserializer<?> deserializer,
                                   java.lang.reflect.Type type) throws SQLException {
        try {
            return where.lt(columnName, ((QueryDeserializer<Object>) deserializer).deserialize(val, type));
        } catch (Exception ex) {
            throw new SQLException(ERROR_SQL_SYNTAX, ex);
        }
    }

    @SuppressWarnings("unchecked")
    private <T> Where<T, ?> gt(Where<T, ?> where,
                                   String columnName,
                                   Object val,
                                   QueryDeserializer<?> deserializer,
                                   java.lang.reflect.Type type) throws SQLException {
        try {
            return where.gt(columnName, ((QueryDeserializer<Object>) deserializer).deserialize(val, type));
        } catch (Exception ex) {
            throw new SQLException(ERROR_SQL_SYNTAX, ex);
        }
    }

    /**
     * lte and gte map to ORMLite's le and ge.
     */
    @SuppressWarnings("unchecked")
    private <T> Where<T, ?> lte(Where<T, ?> where,
                                    String columnName,
                                    Object val,
                                    QueryDeserializer<?> deserializer,
                                    java.lang.reflect.Type type) throws SQLException {
        try {
            return where.le(columnName, ((QueryDeserializer<Object>) deserializer).deserialize(val, type));
        } catch (Exception ex) {
            throw new SQLException(ERROR_SQL_SYNTAX, ex);
        }
    }

    @SuppressWarnings("unchecked")
    private <T> Where<T, ?> gte(Where<T, ?> where,
                                    String columnName,
                                    Object val,
                                    QueryDeserializer<?> deserializer,
                                    java.lang.reflect.Type type) throws SQLException {
        try {
            return where.ge(columnName, ((QueryDeserializer<Object>) deserializer).deserialize(val, type));
        } catch (Exception ex) {
            throw new SQLException(ERROR_SQL_SYNTAX, ex);
        }
    }

    @SuppressWarnings("unchecked")
    private <T> Where<T, ?> ne(Where<T, ?> where,
                                   String columnName,
                                   Object val,
                                   QueryDeserializer<?> deserializer,
                                   java.lang.reflect.Type type) throws SQLException {
        try {
            return where.ne(columnName, ((QueryDeserializer<Object>) deserializer).deserialize(val, type));
        } catch (Exception ex) {
            throw new SQLException(ERROR_SQL_SYNTAX, ex);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private <T> Where<T, ?> in(Where<T, ?> where,
                                   String columnName,
                                   Object val,
                                   QueryDeserializer<?> deserializer,
                                   java.lang.reflect.Type type) throws SQLException {
        try {
            // The value must be a List, each element converted separately; e.g. {"status": {"in":
            // ["A", "B"]}} binds two converted values. A non-list value fails the cast and becomes
            // a syntax error.
            List<?> list = (List<?>) val;
            List<Object> values = new ArrayList<Object>(list.size());

            QueryDeserializer d = deserializer;
            for (Object obj : list) {
                values.add(d.deserialize(obj, type));
            }

            return where.in(columnName, values);

        } catch (Exception ex) {
            throw new SQLException(ERROR_SQL_SYNTAX, ex);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private <T> Where<T, ?> notIn(Where<T, ?> where,
                                      String columnName,
                                      Object val,
                                      QueryDeserializer<?> deserializer,
                                      java.lang.reflect.Type type) throws SQLException {
        try {
            // Same element-wise conversion as in, with the condition negated.
            List<?> list = (List<?>) val;
            List<Object> values = new ArrayList<Object>(list.size());

            QueryDeserializer d = deserializer;
            for (Object obj : list) {
                values.add(d.deserialize(obj, type));
            }

            return where.notIn(columnName, values);

        } catch (Exception ex) {
            throw new SQLException(ERROR_SQL_SYNTAX, ex);
        }
    }

    /**
     * Uses only the column; the value and deserializer are ignored, as they are in notNull.
     */
    private <T> Where<T, ?> isNull(Where<T, ?> where,
                                       String columnName,
                                       Object val,
                                       QueryDeserializer<?> deserializer,
                                       java.lang.reflect.Type type) throws SQLException {
        try {
            return where.isNull(columnName);
        } catch (Exception ex) {
            throw new SQLException(ERROR_SQL_SYNTAX, ex);
        }
    }

    private <T> Where<T, ?> notNull(Where<T, ?> where,
                                        String columnName,
                                        Object val,
                                        QueryDeserializer<?> deserializer,
                                        java.lang.reflect.Type type) throws SQLException {

        try {
            return where.isNotNull(columnName);
        } catch (Exception ex) {
            throw new SQLException(ERROR_SQL_SYNTAX, ex);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private <T> Where<T, ?> between(Where<T, ?> where,
                                        String columnName,
                                        Object val,
                                        QueryDeserializer<?> deserializer,
                                        java.lang.reflect.Type type) throws SQLException {

        try {
            QueryDeserializer d = deserializer;
            // The value must be a map with "low" and "high" entries, each converted to the column
            // type; e.g. {"low": 1, "high": 5} gives BETWEEN 1 AND 5, both bounds included.
            Map<String, ?> range = (Map<String, ?>) val;

            return where.between(columnName, d.deserialize(range.get("low"), type), d.deserialize(range.get("high"), type));
        } catch (Exception ex) {
            throw new SQLException(ERROR_SQL_SYNTAX, ex);
        }
    }

    @SuppressWarnings("unchecked")
    private <T> Where<T, ?> like(Where<T, ?> where, String columnName, Object val, QueryDeserializer<?> deserializer, java.lang.reflect.Type type) throws SQLException {
        try {

            Object value = ((QueryDeserializer<Object>) deserializer).deserialize(val, type);

            // Only string results are wrapped in % on both sides, so "bob" matches any value
            // containing bob; other types are compared as converted. A null result fails at
            // getClass() and is reported as a syntax error.
            if (String.class.isAssignableFrom(value.getClass())) {
                value = "%" + value.toString() + "%";
            }
            return where.like(columnName, value);

        } catch (Exception ex) {
            throw new SQLException(ERROR_SQL_SYNTAX, ex);
        }
    }

    private <T> Where<T, ?> nop(Where<T, ?> where,
            String columnName,
            Object val,
            QueryDeserializer<?> deserializer,
            java.lang.reflect.Type type) throws SQLException {
        // Leaves the clause as passed in.
        return where;
    }
}
