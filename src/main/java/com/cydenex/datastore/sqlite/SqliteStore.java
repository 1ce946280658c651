/*
 * Exposes a Store over ORMLite models. Each public operation wraps its database work in a
 * Callable, submits it to the listening executor, and returns the resulting future. A listener on
 * that future forwards the result or the failure to the optional StoreCallback. Resource names are
 * turned into model classes through the store helper's schema, and every write runs inside
 * TransactionManager.callInTransaction on the helper's connection source. Creates, updates and
 * deletes go through createLog, which writes an extra log model when the store helper has logging
 * enabled. login reuses readElement to load the user row and then checks the password on the same
 * worker thread.
 */
package com.cydenex.datastore.sqlite;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.cydenex.datastore.DataElement;
import com.cydenex.datastore.Datastore;
import com.cydenex.datastore.ObjectElement;
import com.cydenex.datastore.Store;
import com.cydenex.datastore.callback.AuthorizationCallback;
import com.cydenex.datastore.callback.StoreCallback;
import com.cydenex.datastore.exception.DatastoreException;
import com.cydenex.datastore.exception.NotAuthorizedException;
import com.cydenex.datastore.exception.ResourceNotFoundException;
import com.cydenex.datastore.rest.JsonObjectElement;
import com.cydenex.datastore.rest.security.IdToken;
import com.cydenex.datastore.schema.Log;
import com.cydenex.datastore.schema.Model;
import com.cydenex.datastore.schema.ModelAttributes;
import com.cydenex.datastore.schema.PasswordField;
import com.cydenex.datastore.schema.Query;
import com.cydenex.datastore.schema.Schema;
import com.cydenex.datastore.security.User;
import com.cydenex.datastore.serialization.ForeignCollectionInstanceCreator;
import com.cydenex.datastore.serialization.ModelSerializationPolicy;
import com.cydenex.datastore.serialization.ModelSerializationStrategy;
import com.cydenex.datastore.sqlite.internal.CloseableIterator;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jasypt.util.password.PasswordEncryptor;

/**
 * The raw Class casts used to call the generic create and update helpers with a runtime-resolved
 * model class need these suppressions.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class SqliteStore implements Store {
    // Supplies the connection source and the store helper used by every operation; it is read
    // through the synchronized getter.
    private DatabaseOpenHelper helper;
    // Every task submitted by the public operations runs here; its futures accept the listeners
    // that drive the StoreCallback notifications.
    private final ListeningExecutorService executors;

    public SqliteStore(final DatabaseOpenHelper helper) {
        // A cached pool creates threads on demand and reuses idle ones, so concurrent operations
        // are not queued behind each other.
        this(helper, Executors.newCachedThreadPool());
    }

    public SqliteStore(final DatabaseOpenHelper helper, final ExecutorService executor) {
        Preconditions.checkNotNull(helper, "Database helper cannot be null.");
        Preconditions.checkNotNull(executor, "Must specify an executor to execute queries");

        this.helper = helper;
        // An executor that already produces ListenableFutures is used as is; any other executor is
        // decorated so that Futures.addCallback can be attached to what submit returns.
        this.executors = (executor instanceof ListeningExecutorService)
                ? (ListeningExecutorService) executor : MoreExecutors.listeningDecorator(executor);
    }

    public synchronized DatabaseOpenHelper getHelper() {
        return this.helper;
    }

    protected SqliteStoreHelper getStoreHelper() {
        // Yields null when there is no helper; otherwise the helper's store helper, which may
        // itself be null, so callers below check it before use.
        return getHelper() == null ? null : getHelper().getStoreHelper();
    }

    protected ListeningExecutorService getExecutor() {
        return this.executors;
    }

    protected Class<?> getResourceClass(final String resource) {
        final SqliteStoreHelper storeHelper = getStoreHelper();
        // Looks up the model class registered under the resource name; without a store helper the
        // class is null and is passed on as such to the ORM calls.
        return storeHelper == null ? null : storeHelper.getSchema(resource);
    }

    @Override
    public ListenableFuture<DataElement> createElement(final DataElement element, final String resource,
            final StoreCallback callback) {
        // The task returns a single object wrapper for an object input and a collection for an
        // array input; any other element kind yields null.
        final Callable<DataElement> task = new Callable<DataElement>() {
            @Override
            public DataElement call() throws Exception {
                DataElement result = null;

                // When the input is already an ORM-backed collection or iterable, the input itself
                // is returned after the rows are written, instead of building a new collection.
                boolean isOrmIterable = element instanceof OrmCollectionElement ||
                        element instanceof OrmIterableElement;
                // Both holders are created outside the transaction because the inner anonymous
                // Callable can only fill in the contents of final locals, not reassign them.
                final OrmCollectionElement collection = new OrmCollectionElement(new ArrayList());
                final OrmObjectElement objectResult = new OrmObjectElement();

                // All rows of an array are created in one transaction, so an exception on any
                // entry rolls back every entry written before it.
                TransactionManager.callInTransaction(getHelper().getConnectionSource(), new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        Iterator<DataElement> iterator = null;

                        try {
                            Class<?> clazz = getResourceClass(resource);
                            if (element.isObject()) {
                                ModelAttributes attrs = Schema.getAttributes(clazz);
                                // The Java type of the id column is passed to the generic helper
                                // so that the Dao is typed on the same id class as the model.
                                Class<?> idType = attrs.getColumnType(attrs.getIdField());
                                objectResult.model = createObjectElement(element.asObjectElement(), (Class) clazz, idType);
                            }
                            else if (element.isArray()) {
                                iterator = element.asArrayElement().iterator();
                                while (iterator.hasNext()) {
                                    DataElement e = iterator.next();
                                    // Array entries that are not objects are skipped without error
                                    // and do not appear in the returned collection.
                                    if (e.isObject()) {
                                        ModelAttributes attrs = Schema.getAttributes(clazz);
                                        Class<?> idType = attrs.getColumnType(attrs.getIdField());
                                        Model<?, ?> model = createObjectElement(e.asObjectElement(), (Class) clazz, idType);

                                        if (!isOrmIterable) {
                                            collection.add(new OrmObjectElement(model));
                                        }
                                    }
                                }
                            }
                        } finally {
                            // The finally block closes a closeable iterator even when a create
                            // throws, which releases the cursor before the transaction rolls back.
                            if (iterator instanceof CloseableIterator) {
                                ((CloseableIterator) iterator).close();
                            }
                        }

                        return null;
                    }
                });

                // The result is chosen only after the transaction has committed. For example, an
                // array of three plain JSON objects yields a new collection of three wrappers,
                // while an OrmCollectionElement input is returned unchanged.
                if (element.isObject()) {
                    result = objectResult;
                }
                else if (element.isArray()) {
                    if (isOrmIterable) {
                        result = element;
                    }
                    else {
                        result = collection;
                    }
                }

                return result;
            }
        };

        // Exceptions from the transaction reach the future unwrapped; only the listener below
        // wraps them in a DatastoreException.
        final ListenableFuture<DataElement> future = getExecutor().submit(task);

        // Failures are wrapped in a new DatastoreException before reaching the callback; a null
        // callback leaves only the returned future as the way to observe the outcome.
        Futures.addCallback(future, new FutureCallback<DataElement>() {
            @Override
            public void onSuccess(DataElement result) {
                if (callback != null) {
                    callback.success(result, resource);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null) {
                    callback.failure(new DatastoreException(t), resource);
                }
            }
        });

        return future;
    }

    @Override
    public ListenableFuture<DataElement> readElement(final Object id, final String resource,
            final StoreCallback callback) {
        final Callable<DataElement> task = new Callable<DataElement>() {
            @Override
            public DataElement call() throws Exception {
                try {
                    Class<?> clazz = getResourceClass(resource);
                    // Loads the single row whose id equals the given id from the table of the
                    // resolved model class.
                    Model<?, ?> model = Model.find(getHelper().getConnectionSource(), clazz, id);

                    // A missing row is reported as ResourceNotFoundException carrying the resource
                    // and the id text, or a null id text when the id is null.
                    if (model == null) {
                        throw new ResourceNotFoundException(resource, id == null ? null : id.toString());
                    }

                    return new OrmObjectElement(model);
                } catch (Exception ex) {
                    // Every failure, including the not-found case above, leaves the task as a
                    // DatastoreException whose cause is the original exception.
                    throw new DatastoreException(ex);
                }
            }
        };

        final ListenableFuture<DataElement> future = getExecutor().submit(task);

        Futures.addCallback(future, new FutureCallback<DataElement>() {
            @Override
            public void onSuccess(DataElement result) {
                if (callback != null) {
                    callback.success(result, resource);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null) {
                    callback.failure(new DatastoreException(t), resource);
                }
            }
        });

        return future;
    }

    @Override
    public ListenableFuture<DataElement> updateElement(final Object id, final DataElement element, final String resource,
            final StoreCallback callback) {
        final Callable<DataElement> task = new Callable<DataElement>() {
            @Override
            public DataElement call() throws Exception {
                try {
                    // The transaction's return value becomes the task result, so a rollback caused
                    // by any exception also fails the future.
                    return TransactionManager.callInTransaction(getHelper().getConnectionSource(), new Callable<DataElement>() {
                        @Override
                        public DataElement call() throws Exception {
                            Class<?> clazz = getResourceClass(resource);
                            Model<?, ?> model = null;
                            DataElement result = null;

                            if (element.isObject()) {
                                ModelAttributes attrs = Schema.getAttributes(clazz);
                                Class<?> idType = attrs.getColumnType(attrs.getIdField());
                                // For a single object, the id argument names the row to update.
                                model = updateObjectElement(id, element.asObjectElement(), (Class) clazz, idType);

                                // An OrmObjectElement input is handed back as given; any other
                                // object input is answered with a new wrapper around the model
                                // returned by the update.
                                result = element instanceof OrmObjectElement ?
                                        (OrmObjectElement) element.asObjectElement() :
                                            new OrmObjectElement(model);
                            }
                            else if (element.isArray()) {
                                boolean isOrmIterable = element instanceof OrmCollectionElement ||
                                        element instanceof OrmIterableElement;
                                OrmCollectionElement collection = null;
                                Iterator<DataElement> iterator = element.asArrayElement().iterator();

                                while (iterator.hasNext()) {
                                    DataElement e = iterator.next();
                                    if (e.isObject()) {
                                        ModelAttributes attrs = Schema.getAttributes(clazz);
                                        Class<?> idType = attrs.getColumnType(attrs.getIdField());
                                        // Each object in the array is applied to the same id, so
                                        // every entry updates that one row in turn.
                                        model = updateObjectElement(id, e.asObjectElement(), (Class) clazz, idType);

                                        if (!isOrmIterable) {
                                            // The collection is built lazily, so a non-ORM array
                                            // with no object entries returns null instead of an
                                            // empty collection.
                                            if (collection == null) {
                                                collection = new OrmCollectionElement(
                                                        new ArrayList());
                                            }

                                            collection.add(new OrmObjectElement(model));
                                        }
                                    }
                                }

                                // A closeable iterator is closed once the loop has finished.
                                if (iterator instanceof CloseableIterator) {
                                    ((CloseableIterator) iterator).close();
                                }

                                // ORM-backed inputs are returned as given, matching what
                                // createElement does for arrays.
                                return isOrmIterable ? element : collection;
                            }

                            // Reached for object input; an element that is neither object nor
                            // array leaves the result null.
                            return result;
                        }
                    });
                } catch (Exception ex) {
                    throw new DatastoreException(ex);
                }
            }
        };

        final ListenableFuture<DataElement> future = getExecutor().submit(task);

        Futures.addCallback(future, new FutureCallback<DataElement>() {
            @Override
            public void onSuccess(DataElement result) {
                if (callback != null) {
                    callback.success(result, resource);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null) {
                    callback.failure(new DatastoreException(t), resource);
                }
            }
        });

        return future;
    }

    @Override
    public ListenableFuture<DataElement> deleteElement(final Object id, final String resource,
            final StoreCallback callback) {
        final Callable<DataElement> task = new Callable<DataElement>() {
            @Override
            public DataElement call() throws Exception {
                try {
                    DataElement result = null;
                    final Class<?> clazz = getResourceClass(resource);
                    final ConnectionSource cs = getHelper().getConnectionSource();
                    // The row is loaded before the transaction so that a missing id is reported
                    // without opening one.
                    final Model<?, ?> model = Model.find(cs, clazz, id);

                    if (model == null) {
                        throw new ResourceNotFoundException(resource, id == null ? null : id.toString());
                    }

                    TransactionManager.callInTransaction(cs, new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            // The log entry is written before the row is removed while the model
                            // still holds its values, and both share the transaction, so a failed
                            // delete also rolls back the log entry.
                            createLog(model, Log.Action.DELETE);
                            model.delete();

                            return null;
                        }
                    });

                    // Always null here, so a successful delete passes null to the success
                    // callback.
                    return result;
                } catch (Exception ex) {
                    throw new DatastoreException(ex);
                }
            }
        };

        final ListenableFuture<DataElement> future = getExecutor().submit(task);

        Futures.addCallback(future, new FutureCallback<DataElement>() {
            @Override
            public void onSuccess(DataElement result) {
                if (callback != null) {
                    callback.success(result, resource);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null) {
                    callback.failure(new DatastoreException(t), resource);
                }
            }
        });

        return future;
    }

    @Override
    public ListenableFuture<DataElement> deleteElements(final Query query, final String resource,
            final StoreCallback callback) {
        final Callable<DataElement> task = new Callable<DataElement>() {
            @Override
            public DataElement call() throws Exception {
                try {
                    final Class<?> clazz = getResourceClass(resource);
                    final ConnectionSource cs = getHelper().getConnectionSource();

                    TransactionManager.callInTransaction(cs, new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            List<Model> collection = null;
                            SqliteStoreHelper storeHelper = getHelper().
                                    getStoreHelper();
                            // The logging flag decides whether the matching rows must be loaded
                            // before the bulk delete, because they cannot be queried once removed.
                            boolean loggingEnabled = storeHelper == null ?
                                    false :
                                        storeHelper.isLoggingEnabled();

                                    if (loggingEnabled) {
                                        // Reads the rows matching the query into a list while they
                                        // still exist.
                                        collection = Model.find(cs, clazz, query);
                                    }

                                    // The delete statement is built from the query, so rows are
                                    // removed without being loaded one by one when logging is off.
                                    Model.delete(cs, clazz, query);

                                    if (loggingEnabled && collection != null) {
                                        for (Model model : collection) {
                                            // One DELETE log entry is written per previously
                                            // loaded model; createLog checks the logging flag
                                            // again.
                                            createLog(model, Log.Action.DELETE);
                                        }
                                    }

                                    return null;
                        }
                    });

                    // The bulk delete reports no count; the success callback receives null.
                    return null;
                } catch (Exception ex) {
                    throw new DatastoreException(ex);
                }
            }
        };

        final ListenableFuture<DataElement> future = getExecutor().submit(task);

        Futures.addCallback(future, new FutureCallback<DataElement>() {
            @Override
            public void onSuccess(DataElement result) {
                if (callback != null) {
                    callback.success(result, resource);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null) {
                    callback.failure(new DatastoreException(t), resource);
                }
            }
        });

        return future;
    }

    @Override
    public ListenableFuture<DataElement> performQuery(final Query query, final String resource,
            final StoreCallback callback) {
        final Callable<DataElement> task = new Callable<DataElement>() {
            @Override
            public DataElement call() throws Exception {
                OrmIterableElement element = null;
                try {
                    Class<?> clazz = getResourceClass(resource);
                    // The fetched results are wrapped so that later serialization can be
                    // configured on the element.
                    element = new OrmIterableElement(Model.fetch(getHelper().getConnectionSource(), clazz, query));
                    // Without a query the element keeps its own serialization defaults.
                    if (query != null) {
                        // Starting from the default policy, id-only serialization is turned off
                        // and the query's expand and select lists are applied, so related objects
                        // named for expansion are written out in full and only the selected fields
                        // appear.
                        ModelSerializationStrategy serializationStrategy =
                                ModelSerializationPolicy.DEFAULT.disableIdFieldOnlySerialization()
                                .withExpansionTree(query.getExpandingFields())
                                .withSelectingFields(query.getSelectFields());

                        element.setSerializationStrategy(serializationStrategy);
                    }
                } catch (Exception ex) {
                    throw new DatastoreException(ex);
                }

                return element;
            }
        };

        final ListenableFuture<DataElement> future = getExecutor().submit(task);

        Futures.addCallback(future, new FutureCallback<DataElement>() {
            @Override
            public void onSuccess(DataElement result) {
                if (callback != null) {
                    callback.success(result, resource);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null) {
                    callback.failure(new DatastoreException(t), resource);
                }
            }
        });

        return future;
    }

    @Override
    public ListenableFuture<DataElement> count(final Query query, final String resource,
            final StoreCallback callback) {
        final Callable<DataElement> task = new Callable<DataElement>() {
            @Override
            public DataElement call() throws Exception {
                try {
                    Class<?> clazz = getResourceClass(resource);
                    // The count is computed by the database for the rows matching the query and
                    // returned as a primitive element.
                    long count = Model.countOf(getHelper().getConnectionSource(), clazz, query);
                    return new OrmPrimitiveElement(count);
                } catch (Exception ex) {
                    throw new DatastoreException(ex);
                }
            }
        };

        final ListenableFuture<DataElement> future = getExecutor().submit(task);

        Futures.addCallback(future, new FutureCallback<DataElement>() {
            @Override
            public void onSuccess(DataElement result) {
                if (callback != null) {
                    callback.success(result, resource);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null) {
                    callback.failure(new DatastoreException(t), resource);
                }
            }
        });

        return future;
    }

    @Override
    public ListenableFuture<DataElement> updateAtomicField(Object id, String resource,
            Datastore.AtomicOperation operation, StoreCallback callback) {
        // The single operation is passed on as a one-element list, so both entry points share one
        // transaction and one re-read.
        return updateAtomicFields(id, resource, Arrays.asList(operation), callback);
    }

    @Override
    public ListenableFuture<DataElement> updateAtomicFields(final Object id, final String resource,
            final List<Datastore.AtomicOperation> operations, final StoreCallback callback) {
        final Callable<DataElement> task = new Callable<DataElement>() {
            @Override
            public DataElement call() throws Exception {
                try {
                    final ConnectionSource cs = getHelper().getConnectionSource();

                    return TransactionManager.callInTransaction(cs, new Callable<DataElement>() {
                        @Override
                        public DataElement call() throws Exception {
                            Class<?> clazz = getResourceClass(resource);
                            // A Dao is created per call for the resolved class; the update, the
                            // re-read and the log all run inside the surrounding transaction.
                            Dao dao = DaoManager.createDao(cs, clazz);
                            UpdateBuilder updateBuilder = dao.updateBuilder();

                            for (Datastore.AtomicOperation operation : operations) {
                                // Each operation becomes a SET expression built from the stored
                                // column value; for example field "score", operand "+" and value 5
                                // set score to the escaped score column plus 5, so the database
                                // computes the new value from the stored one.
                                updateBuilder.updateColumnExpression(operation.getField(),
                                        updateBuilder.escapeColumnName(operation.getField()) + " " + operation.getOperand() + " " + operation.getValue());
                            }

                            // The WHERE clause restricts the update to the row whose id equals the
                            // given id.
                            updateBuilder.where().idEq(id);
                            updateBuilder.update();

                            DataElement element = null;
                            boolean loggingEnabled = getHelper().getStoreHelper() == null ?
                                    false : getHelper().getStoreHelper().isLoggingEnabled();

                            {
                                // The row is read again after the update so that the returned
                                // element holds the values the database computed.
                                Model<?, ?> model = Model.find(cs, clazz, id);
                                if (loggingEnabled) {
                                    // The log records the updated state, and it is written only
                                    // when the store helper enables logging.
                                    createLog(model, Log.Action.UPDATE);
                                }
                                element = new OrmObjectElement(model);
                            }

                            return element;
                        }
                    });
                } catch (Exception ex) {
                    throw new DatastoreException(ex);
                }
            }
        };

        final ListenableFuture<DataElement> future = getExecutor().submit(task);

        Futures.addCallback(future, new FutureCallback<DataElement>() {
            @Override
            public void onSuccess(DataElement result) {
                if (callback != null) {
                    callback.success(result, resource);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null) {
                    callback.failure(new DatastoreException(t), resource);
                }
            }
        });

        return future;
    }

    @Override
    public ListenableFuture<IdToken> login(final String username,
            final String password, final AuthorizationCallback callback) {
        // Evaluated on the calling thread, before any task is submitted.
        final SqliteStoreHelper storeHelper = getHelper().getStoreHelper();

        // Without credential support the callback fails synchronously and the method returns null
        // rather than a future, so callers must handle a null return.
        if (storeHelper == null || storeHelper.getCredentialSchema() == null) {
            if (callback != null) {
                callback.failure(new DatastoreException("Credentials authentication is not supported."));
            }

            return null;
        }

        final Callable<IdToken> task = new Callable<IdToken>() {
            @Override
            public IdToken call() throws Exception {
                final Class<? extends User> clazz = storeHelper.getCredentialSchema();
                final ModelAttributes attrs = Schema.getAttributes(clazz);
                // The username serves as the primary key, and the credential model's table name
                // must also be registered as a resource for getResourceClass to resolve it.
                final ListenableFuture<DataElement> readFuture = readElement(username, attrs.getTableName(), null);

                // The listener is never attached to the future; it is invoked directly below so
                // that its exceptions fail this task.
                final ReadElementFutureCallback fc = new ReadElementFutureCallback() {
                    @Override
                    public void onSuccess(DataElement element) {
                        // A missing or non-object row is treated as a failed login rather than as
                        // a lookup error.
                        if (element == null || !element.isObject()) {
                            throw new NotAuthorizedException(username + " is not authorized.");
                        }

                        String passwordField = null;
                        // The first field that is a password column and not a temporary password
                        // column is used; when none qualifies, passwordField stays null.
                        List<String> passwordFields = attrs.getPasswordFields();
                        for (String fieldName : passwordFields) {
                            if (attrs.isPasswordColumn(fieldName) && !attrs.isTemporaryPasswordColumn(fieldName)) {
                                passwordField = fieldName;
                                break;
                            }
                        }

                        try {
                            DataElement pwd = element.asObjectElement().get(passwordField);
                            Field field = attrs.getColumns().get(passwordField);
                            // The encryptor comes from the field's PasswordField annotation; a
                            // null encryptor means the stored value is compared as plain text.
                            PasswordEncryptor encryptor = getPasswordEncryptor(field);
                            boolean match = false;
                            if (encryptor == null) {
                                // A stored null password matches only a null password; otherwise
                                // the strings must be equal.
                                if (pwd.isNull()) {
                                    match = password == null;
                                }
                                else {
                                    match = pwd.asPrimitiveElement().valueAsString().equals(password);
                                }
                            }
                            else {
                                // The encryptor compares the given password against the stored
                                // digest.
                                match = encryptor.checkPassword(password, pwd.asPrimitiveElement().valueAsString());
                            }

                            if (!match) {
                                throw new NotAuthorizedException(username + " is not authorized.");
                            }

                            // On a successful check the token is set to null, so the login future
                            // completes with a null IdToken.
                            setResultIdToken(null);
                        } catch (Exception ex) {
                            throw new NotAuthorizedException(ex);
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        throw new DatastoreException(t);
                    }
                };

                // get blocks this worker until the read completes; a failed read throws
                // ExecutionException out of the task, and onSuccess then either sets the token or
                // throws.
                fc.onSuccess(readFuture.get());
                return fc.getResultIdToken();
            }
        };

        final ListenableFuture<IdToken> future = getExecutor().submit(task);

        Futures.addCallback(future, new FutureCallback<IdToken>() {
            @Override
            public void onSuccess(IdToken resultToken) {
                if (callback != null) {
                    callback.success(resultToken);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null) {
                    callback.failure(new DatastoreException(t));
                }
            }
        });

        return future;
    }

    @Override
    public ListenableFuture<?> logout(final AuthorizationCallback callback) {
        // The task only checks that credential authentication is configured; the store keeps no
        // session state to clear.
        final Callable<Boolean> task = new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                final SqliteStoreHelper storeHelper = getHelper().getStoreHelper();

                if (storeHelper == null || storeHelper.getCredentialSchema() == null) {
                    throw new DatastoreException("Credentials authentication is not supported.");
                }

                return true;
            }
        };

        final ListenableFuture<Boolean> future = getExecutor().submit(task);

        Futures.addCallback(future, new FutureCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                if (callback != null) {
                    // A successful logout passes a null token to the callback.
                    callback.success(null);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null) {
                    callback.failure(new DatastoreException(t));
                }
            }
        });

        return future;
    }

    // Runs caller-supplied SQL against the resource's table Dao, with positional arguments bound
    // from the varargs array.
    public ListenableFuture<DataElement> performRawQuery(final String query, final String resource,
            final StoreCallback callback, final String... arguments) {
        final Callable<DataElement> task = new Callable<DataElement>() {
            @Override
            public DataElement call() throws Exception {
                try {
                    Class<?> clazz = getResourceClass(resource);
                    Dao dao = DaoManager.createDao(getHelper().getConnectionSource(), clazz);
                    // Raw results come back as string arrays, one entry per column, regardless of
                    // the column types.
                    GenericRawResults<String[]> results = dao.queryRaw(query, arguments);
                    // getResults reads every row into a list, so the returned element keeps all
                    // rows in memory together with the column names.
                    return new OrmRawResultsElement(results.getColumnNames(), results.getResults());
                } catch (Exception ex) {
                    throw new DatastoreException(ex);
                }
            }
        };

        final ListenableFuture<DataElement> future = getExecutor().submit(task);

        Futures.addCallback(future, new FutureCallback<DataElement>() {
            @Override
            public void onSuccess(DataElement result) {
                if (callback != null) {
                    callback.success(result, resource);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null) {
                    callback.failure(new DatastoreException(t), resource);
                }
            }
        });

        return future;
    }

    // Instantiates the annotation's encryptor class through its no-argument constructor; a missing
    // field, a missing annotation or any reflection failure yields null, which login treats as
    // plain-text comparison.
    protected <E extends PasswordEncryptor> E getPasswordEncryptor(Field field) {
        E result = null;

        try {
            PasswordField pwdField = field == null ? null : field.getAnnotation(PasswordField.class);
            result = pwdField == null ? null : (E) pwdField.encryptorClass().newInstance();
        } catch (Exception ex) {
            //Do nothing.
        }

        return result;
    }

    // Updates one row identified by id, either by saving an attached model directly or by merging
    // JSON onto the stored row, and logs an UPDATE in both cases.
    protected <T extends Model<T, ID>, ID> T updateObjectElement(final Object id, final ObjectElement element,
            final Class<T> clazz, final Class<ID> idType) throws DatastoreException {
        T result = null;
        try {
            // An ORM element whose model id equals the requested id is saved as it is with a fresh
            // Dao.
            if (element instanceof OrmObjectElement) {
                T model = (T) ((OrmObjectElement) element).model;
                String idField = Schema.getAttributes(model.getClass()).getIdField();
                Object identifier = model.getFieldValue(idField);

                // The comparison uses equals, so the types must agree; for example a Long 5 in the
                // model and an Integer 5 passed as id are not equal and take the JSON path below.
                if (identifier != null && identifier.equals(id)) {
                    Dao<T, ID> dao = DaoManager.createDao(getHelper().getConnectionSource(), clazz);
                    model.setDao(dao);
                    model.update();
                    createLog(model, Log.Action.UPDATE);
                    result = model;
                }
                else {
                    // A mismatched id re-enters through a JSON copy of the element, which reaches
                    // the merge branch and updates the row named by id.
                    result = updateObjectElement(id, new JsonObjectElement(element.toJson()), clazz, idType);
                }
            }
            else {
                // A null element becomes an empty string; only input that parses as a JSON object
                // leads to an update, otherwise the result stays null.
                String json = element == null ? "" : element.toJson();
                JsonElement jsonElement = new JsonParser().parse(json);
                if (jsonElement.isJsonObject()) {
                    ConnectionSource cs = getHelper().getConnectionSource();
                    // The stored row is loaded and the JSON fields are merged onto it, with
                    // foreign collections created against the same connection source.
                    T model = (T) Model.find(cs, clazz, id);
                    model.update(jsonElement.getAsJsonObject(), new ForeignCollectionInstanceCreator(cs));
                    createLog(model, Log.Action.UPDATE);
                    result = model;
                }
            }
        }
        catch (Exception ex) {
            // Parse, lookup and save failures all surface as DatastoreException.
            throw new DatastoreException(ex);
        }

        return result;
    }

    // Saves an element as a new row or an update of an existing one, taking the model either from
    // an ORM wrapper or from the element's JSON.
    protected <T extends Model<T, ID>, ID> T createObjectElement(final ObjectElement element, final Class<T> clazz,
            final Class<ID> idType) throws DatastoreException {
        T result = null;
        try {
            // The model callback writes CREATE or UPDATE log entries after the save and swallows
            // any logging error, so a failed log never aborts the save.
            Model.Callback callback = new Model.Callback() {
                @Override
                public void beforeCreate(Model<?, ?> model) throws SQLException {
                    //Do nothing.
                }

                @Override
                public void beforeUpdate(Model<?, ?> model) {
                    //Do nothing.
                }

                @Override
                public void created(Model<?, ?> model) throws SQLException {
                    try {
                        createLog(model, Log.Action.CREATE);
                    } catch (Exception ex) {
                        //Do nothing.
                    }
                }

                @Override
                public void updated(Model<?, ?> model) {
                    try {
                        createLog(model, Log.Action.UPDATE);
                    } catch (Exception ex) {
                        //Do nothing.
                    }
                }
            };

            Dao<T, ID> dao = DaoManager.createDao(getHelper().getConnectionSource(), clazz);
            // An ORM wrapper is saved with its own serialization strategy, so the model it already
            // holds is written and returned.
            if (element instanceof OrmObjectElement) {
                T model = (T) ((OrmObjectElement) element).model;
                model.setDao(dao);
                model.createOrUpdate(null, ((OrmObjectElement) element).getSerializationStrategy(), callback);
                result = model;
            }
            else {
                // Other elements are converted to JSON; only a JSON object yields a model,
                // otherwise null is returned.
                String json = element.toJson();
                JsonElement jsonElement = new JsonParser().parse(json);
                if (jsonElement.isJsonObject()) {
                    T model = Model.fromJson(jsonElement.getAsJsonObject(),
                            new ForeignCollectionInstanceCreator(getHelper().getConnectionSource()), clazz);
                    model.setDao(dao);
                    // The same JSON object is given to createOrUpdate, along with the callback
                    // that writes the log entries.
                    model.createOrUpdate(null, jsonElement.getAsJsonObject(), callback);
                    result = model;
                }
            }
        }
        catch (Exception ex) {
            throw new DatastoreException(ex);
        }

        return result;
    }

    // Writes an audit entry for a model change when the store helper exists and logging is on; the
    // helper may return null to skip the entry.
    protected void createLog(final Model<?, ?> model, final Log.Action action) throws SQLException {
        SqliteStoreHelper storeHelper = getHelper().getStoreHelper();
        if (storeHelper != null && storeHelper.isLoggingEnabled()) {
            Model<?, ?> log = storeHelper.getLog(model, action);
            if (log != null) {
                // The log model is inserted through the same connection source as the change it
                // records.
                log.create(getHelper().getConnectionSource());
            }
        }
    }

    // Holds the token produced by onSuccess so that the login task can read it after the direct,
    // synchronous call.
    protected abstract class ReadElementFutureCallback implements FutureCallback<DataElement> {
        /**
         * Stays null unless setResultIdToken stores a value; login always stores null.
         */
        private IdToken resultIdToken = null;

        protected IdToken getResultIdToken() {
            return this.resultIdToken;
        }

        protected void setResultIdToken(IdToken idToken) {
            this.resultIdToken = idToken;
        }
    }
}
