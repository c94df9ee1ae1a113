/*
 * Implements the resource manager over a REST-like connection, turning each create, read, update,
 * delete, query and binary-data call into an HTTP request. Most methods build the request through
 * getConnection, execute it and compare the status with the one expected for that operation. They
 * close the response in a finally block and only afterwards throw the exception mapped from a
 * failed status, through throwAsRuntimeExceptionIfNotNull. Queries choose between GET and POST
 * depending on how simple they are. Collection results become GenericIterableRestImpl instances
 * that call back into this manager to resolve URL elements; getDataAttribute instead keeps its
 * response open for the returned Data.
 */
package com.priraro.rest.client.impl;

import com.priraro.api.MagnetUri;
import com.priraro.attributes.api.AttributeExpression;
import com.priraro.attributes.api.ComparisonOperator;
import com.priraro.attributes.api.Data;
import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.api.IterableResource;
import com.priraro.common.api.Reference;
import com.priraro.connection.restlike.DeleteRequest;
import com.priraro.connection.restlike.GetRequest;
import com.priraro.connection.restlike.MagnetRestLikeConnectionService;
import com.priraro.connection.restlike.PostRequest;
import com.priraro.connection.restlike.PutRequest;
import com.priraro.connection.restlike.Request;
import com.priraro.connection.restlike.Response;
import com.priraro.context.api.Context;
import com.priraro.controller.marshalling.PlatformExceptionInfo;
import com.priraro.controller.marshalling.PlatformExceptionInfoBuilder;
import com.priraro.core.api.Injector;
import com.priraro.inject.NamedAlias;
import com.priraro.model.api.ProjectedRelation;
import com.priraro.model.api.Resource;
import com.priraro.model.api.ResourceAlreadyExistsException;
import com.priraro.model.api.ResourceDoesNotExistException;
import com.priraro.model.api.ResourceManager;
import com.priraro.model.api.ResourceQuery;
import com.priraro.model.impl.AbstractResourceManager;
import com.priraro.model.impl.RestGenericCollection;
import com.priraro.rest.client.exception.MagnetRestException;
import com.priraro.spi.InvocationContext;
import com.priraro.spi.impl.IterableCollection;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * {@code ResourceManagerRestImpl} is the implementation of the {@link ResourceManager} that can
 * process {@link com.priraro.attributes.api.Data}.
 *
 */
@Singleton
@NamedAlias("rest")
public class ResourceManagerRestImpl extends AbstractResourceManager implements ResourceManager {

    /**
     * Operators that a GET query can carry; an expression with any other operator sends the query
     * as a POST instead. Double-brace initialisation makes an anonymous subclass, hence the
     * serialVersionUID.
     */
    private static Set<ComparisonOperator> SIMPLE_COMPARISON_OPERATORS = new HashSet<ComparisonOperator>() {
        private static final long serialVersionUID = 1L;
        {add(ComparisonOperator.EQUAL);add(ComparisonOperator.LIKE);}};

    /**
     * Fills dependencies into resources before they are sent and after they are read.
     */
    @Inject
    private Injector injector;

    /**
     * The reference can yield null when no connection exists; both accessors below check for that.
     */
    @Inject
    private Reference<MagnetRestLikeConnectionService> connectionRef;

    /**
     * False both when there is no connection and when the connection reports that it is not
     * connected.
     */
    boolean isConnected() {
        final MagnetRestLikeConnectionService result = connectionRef.get();
        if (null == result) {
            return false;
        }
        return result.isConnected();
    }

    /**
     * Unlike isConnected, this throws when there is no connection; every request is built through
     * it.
     */
    MagnetRestLikeConnectionService getConnection() {
        final MagnetRestLikeConnectionService result = connectionRef.get();
        if (null == result) {
            throw new PlatformRuntimeException("Not Connected");
        }
        return result;
    }

    @Override
    public String toString() {
        return "rest";
    }

    @Override
    public ResourceManager getTarget(final InvocationContext<ResourceManager> ctx) {
        // Returns null when there is no connection, and also when the context names a domain other
        // than this connection's base URI.
        if (!isConnected()) {
            return null;
        }
        final Context ctxCtx = ctx.getContext();
        if (ctxCtx != null) {
            // The target domain is read from a transient context attribute and cast to String.
            final String targetDomain = (String) ctxCtx.getFirstAttribute(Context.Type.TRANSIENT,
                    "OEM_APPLICATIONDOMAIN");
            // A missing attribute gives null, which does not equal the base URI, so the result is
            // null in that case.
            if (getConnection().getBaseUri().equals(targetDomain)) {
                return this;
            } else {
                return null;
            }
        }

        // With no context at all, this manager handles the call.
        return this;
    }

    @Override
    public MagnetUri persist(final Resource entity) throws ResourceAlreadyExistsException {
        injector.inject(entity);
        // Captured before the POST so that a URI the caller already set is not overwritten.
        final MagnetUri uriIn = entity.getMagnetUri();
        // The POST goes to the collection path declared by the entity's attribute schema.
        final String collectionUri = entity.getAttributeContainer().getAttributeSchema().getCollection();
        final PostRequest post = getConnection().buildPost(collectionUri);
        post.setEntity(entity);
        Exception propagated = null;
        MagnetUri toReturn = null;
        Response response = null;
        try {
            response = post.execute();
            final int statusCode = response.getStatusCode();
            if (statusCode != MagnetRestLikeConnectionService.HTTP_STATUS_CREATED) {
                propagated = mapResponseToException(response);
            }
        } catch (final Exception e) {
            // Runtime exceptions pass through unchanged here, while other failures are wrapped.
            throw RuntimeException.class.isInstance(e) ? RuntimeException.class.cast(e) : new PlatformRuntimeException(e);
        } finally {
            close(response);
        }

        if (propagated == null) {
            // The new resource's address comes from the Location header and is translated into a
            // MagnetUri.
            final String entityUrl = response.getFirstHeaderAsString("Location");
            toReturn = getConnection().translateUrl(entityUrl);
            if (uriIn == null) { // update the uri only if it is not present
                setUriIfWriteable(entity, toReturn);
            }
        } else {
            // Thrown only now, after the finally block has closed the response.
            throwAsRuntimeExceptionIfNotNull(propagated);
        }
        // Checked only when assertions are enabled; every non-throwing path sets toReturn.
        assert toReturn != null;
        return toReturn;
    }

    /**
     * Utility method to close a {@link Response} used from within the methods
     * of this class.
     */
    protected void close(final Response response) {
        if (null != response) {
            try {
                response.close();
            } catch (final IOException e) {
                throw new PlatformRuntimeException(e);
            }
        }
    }

    /**
     * Same flow as the single-argument persist, but the POST goes to the relationship path under
     * relativeTo, and every caught exception is wrapped.
     */
    @Override
    public MagnetUri persist(final Resource entity, final MagnetUri relativeTo, final String relationship)
            throws ResourceAlreadyExistsException {
        MagnetUri result = null;
        injector.inject(entity);
        final MagnetUri uriIn = entity.getMagnetUri();
        final PostRequest post = getConnection().buildRelativePost(relativeTo, relationship);

        post.setEntity(entity);
        Response response = null;
        Exception propagated = null;
        try {
            response = post.execute();

            final int statusCode = response.getStatusCode();
            if (statusCode != MagnetRestLikeConnectionService.HTTP_STATUS_CREATED) {
                propagated = mapResponseToException(response);
            }
        } catch (final Exception e) {
            throw new PlatformRuntimeException(e);
        } finally {
            close(response);
        }
        if (propagated == null) {
            final String entityUrl = response.getFirstHeaderAsString("Location");
            result = getConnection().translateUrl(entityUrl);
            if (uriIn == null) { // update the uri only if it is not present
                setUriIfWriteable(entity, result);
            }
        } else {
            throwAsRuntimeExceptionIfNotNull(propagated);
        }

        assert result != null;
        return result;
    }

    @Override
    public void remove(final MagnetUri entityUri, final MagnetUri relativeTo, final String relationship)
            throws ResourceDoesNotExistException {
        // Only the tail of the entity URI is used; it is appended to the relationship path under
        // relativeTo.
        String tailPart = entityUri.getTail();
        final DeleteRequest httpDelete = getConnection().buildRelativeDelete(relativeTo, relationship, tailPart);
        executeDelete(httpDelete);
    }

    @Override
    public <T extends Resource> T read(final MagnetUri entityUri) throws ResourceDoesNotExistException {
        GetRequest httpGet = getConnection().buildGet(entityUri, null);
        // true: a missing resource raises ResourceDoesNotExistException instead of yielding null.
        return getOneEntity(httpGet, true);
    }

    @Override
    public <T extends Resource> T read(MagnetUri entityUri, ResourceQuery query) throws ResourceDoesNotExistException {
        GetRequest httpGet = getConnection().buildGet(entityUri, query);
        return getOneEntity(httpGet, true);
    }

    /**
     * Sends a JSON GET; on OK it unwraps and injects the resource. On not-found or gone it either
     * throws the mapped exception or returns null, depending on throwIfNotFound; any other failure
     * status is thrown after the response is closed.
     */
    private <T extends Resource> T getOneEntity(final GetRequest httpGet, boolean throwIfNotFound)
            throws ResourceDoesNotExistException {
        httpGet.addHeader(MagnetRestLikeConnectionService.ACCEPT_MEDIA_TYPE_APPLICATION_JSON);

        Resource result = null;
        Response response = null;
        Exception propagated = null;
        // Always assigned before the check after the try, because the catch block rethrows.
        int statusCode;
        try {
            response = httpGet.execute();

            statusCode = response.getStatusCode();
            if (statusCode == MagnetRestLikeConnectionService.HTTP_STATUS_OK) {
                result = response.unwrap(Resource.class);
                injector.inject(result);
            } else {
                propagated = mapResponseToException(response);
            }
        } catch (final Exception e) {
            throw new PlatformRuntimeException(e);
        } finally {
            close(response);
        }

        if (statusCode == MagnetRestLikeConnectionService.HTTP_STATUS_ERROR_GONE
            || statusCode == MagnetRestLikeConnectionService.HTTP_STATUS_NOTFOUND) {
            if (throwIfNotFound) {
                // The mapped exception is cast, so for these two statuses it must be a
                // ResourceDoesNotExistException.
                throw ResourceDoesNotExistException.class.cast(propagated);
            } else {
                return null;
            }
        }
        throwAsRuntimeExceptionIfNotNull(propagated);
        // Unchecked cast to the caller's type.
        return (T) result;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private Exception mapResponseToException(Response response) throws IOException {
        try {
            // First the body is read as a serialized exception description and rebuilt into the
            // original exception.
            PlatformExceptionInfo oei = response.unwrap(PlatformExceptionInfo.class);
            return (Exception) oei.reconstitute();
        } catch (Exception ioe) {
            // the body is not a serialized exception: build one from the status line
            PlatformExceptionInfo oei = PlatformExceptionInfoBuilder.getBuilder().statusCode(response.getStatusCode())
                    .message(response.getStatusReasonPhrase()).build();
            return (Exception) oei.reconstitute();
        }

    }

    @Override
    public <T extends Resource> T readRelated(MagnetUri entity, String relationship) throws ResourceDoesNotExistException {
        // Delegates with no query, so a missing related resource yields null.
        return readOneRelated(entity, relationship, null);
    }

    @Override
    public <T extends Resource> T readOneRelated(MagnetUri entity, String relationship, ResourceQuery query)
            throws ResourceDoesNotExistException {
        GetRequest httpGet = getConnection().buildRelativeGet(entity, relationship, query);
        // false: a missing related resource returns null instead of throwing.
        return getOneEntity(httpGet, false);
    }

    @Override
    public <T extends Resource> IterableResource<T> readRelated(MagnetUri relativeTo, String relationship,
            ResourceQuery query) {
        // The path is the URI's path, a slash and the relationship; for example path "p" and
        // relationship "r" give "p/r".
        final String path = getConnection().getPathForMagnetUri(relativeTo) + "/" + relationship;
        return getAllEntities(query, path);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private <T extends Resource> IterableResource<T> executeGetEntities(Request httpRequest) {
        Response response = null;
        Exception propagated = null;
        IterableResource<T> toReturn = null;
        try {
            httpRequest.addHeader(MagnetRestLikeConnectionService.ACCEPT_MEDIA_TYPE_APPLICATION_JSON);
            response = httpRequest.execute();
            final int statusCode = response.getStatusCode();
            final int expectedCode = GetRequest.class.isInstance(httpRequest)
                ? MagnetRestLikeConnectionService.HTTP_STATUS_OK : MagnetRestLikeConnectionService.HTTP_STATUS_CREATED;
            if (statusCode == expectedCode) {
                RestGenericCollection<URL, T> collection = response.unwrap(RestGenericCollection.class);
                // no collection in the response: return an empty iterable
                if (null == collection) {
                    toReturn = new IterableCollection<T>(Collections.emptyList(), RestGenericCollection.class);
                } else {
                    // The builder chooses identity or URL conversion from the collection's own
                    // type and by-value flag.
                    toReturn = new GenericIterableRestImpl.Builder<URL, T>().connection(getConnection()).collection(collection)
                            .entities(this).build();
                }
            } else {
                propagated = mapResponseToException(response);
            }
        } catch (final Exception e) {
            throw new PlatformRuntimeException(e);
        } finally {
            close(response);
        }
        throwAsRuntimeExceptionIfNotNull(propagated);
        assert toReturn != null;
        return toReturn;
    }

    @Override
    public <T extends Resource> IterableResource<T> query(String type, ResourceQuery query) {
        // schemaManager comes from the superclass; the path is the collection declared by the
        // type's schema.
        final String path = schemaManager.get()
                .getResourceSchemaProvider(type).getAttributeSchema().getCollection();
        return getAllEntities(query, path);
    }

    @Override
    public <T extends Resource> IterableResource<T> query(Class<? extends Resource> type, ResourceQuery query) {
        final String path = schemaManager.get().getSchema(type).getAttributeSchema().getCollection();
        return getAllEntities(query, path);
    }

    /**
     * Runs simple queries as a GET on the collection path, others as a POST to its query path.
     */
    private <T extends Resource> IterableResource<T> getAllEntities(ResourceQuery query, final String path) {
        Request queryRequest;
        if (isSimpleQuery(query)) {
            queryRequest = getConnection().buildGet(path, query);
        } else {
            // For example, path "c" gives "c/_magnet_queries"; the query object is sent as the
            // POST body.
            String queryPath = new StringBuilder().append(path).append("/").append("_magnet_queries").toString();
            PostRequest queryPost = getConnection().buildPost(queryPath);
            queryPost.setEntity(query);
            queryRequest = queryPost;
        }
        return executeGetEntities(queryRequest);
    }
    
    /**
     * A null query counts as simple. Otherwise every expression must use EQUAL or LIKE, and each
     * relation's sub-query must select all with no expressions, relations or orderings. For
     * example, one relation whose sub-query has an ordering forces a POST.
     */
    boolean isSimpleQuery(ResourceQuery query) {
        boolean retval = true;
        if (query == null) {
            return retval;
        }
        retval = checkSupportedComparisonOperations(query);
        if (!retval) {
            return retval;
        }
        // no relations to check
        if (query.getRelations().isEmpty()) {
            return retval;
        }
        // relations are allowed only with unrestricted sub-queries
        for (ProjectedRelation pr:query.getRelations()) {
            ResourceQuery subQuery = pr.getQuery();
            if (subQuery.isAll() && subQuery.getExpressions().isEmpty() && subQuery.getRelations().isEmpty() 
                    && subQuery.getOrderings().isEmpty()) {
                continue;
            }
            return false;
        }
        return retval;
    }

    private boolean checkSupportedComparisonOperations(ResourceQuery query) {
        boolean retval = true;
        // Both a null list and an empty list of expressions pass the check.
        List<AttributeExpression> expressions = query.getExpressions();
        if (expressions != null) {
            for (Iterator<AttributeExpression> iterator = expressions.iterator(); iterator.hasNext();) {
                AttributeExpression expression = iterator.next();
                retval = SIMPLE_COMPARISON_OPERATORS.contains(expression.getOperator());
                if (!retval) {
                    return retval;
                }
            }

        }

        return retval;
    }
    
    @Override
    public <T extends Resource> IterableResource<T> query(final ResourceQuery query) {
        // Without a type there is no collection path, so the query is posted to the bare
        // _magnet_queries path, even when it is simple.
        final PostRequest httpPost = getConnection().buildPost("_magnet_queries");
        httpPost.setEntity(query);
        return executeGetEntities(httpPost);
    }

    @Override
    public void update(Resource entity) throws ResourceDoesNotExistException {
        final MagnetUri uri = entity.getMagnetUri();
        // No request is sent for an entity without a URI.
        if (null == uri) {
            throw new ResourceDoesNotExistException();
        }
        final PutRequest put = getConnection().buildPut(uri);
        // The entity is injected after the PUT is built and before it becomes the body.
        injector.inject(entity);
        put.setEntity(entity);
        Exception propagated = null;
        Response response = null;
        try {
            response = put.execute();

            final int statusCode = response.getStatusCode();
            if (statusCode != MagnetRestLikeConnectionService.HTTP_STATUS_OK) {
                propagated = mapResponseToException(response);
            }
        } catch (final Exception e) {
            throw new PlatformRuntimeException(e);
        } finally {
            close(response);
        }
        throwAsRuntimeExceptionIfNotNull(propagated);
    }

    @Override
    public void update(MagnetUri entityUri, Map<String, Object> keyValuePairs) throws ResourceDoesNotExistException {
        // The key/value form of update is rejected on every call.
        throw new UnsupportedOperationException();
    }

    @Override
    public void delete(Resource entity) throws ResourceDoesNotExistException {
        delete(entity.getMagnetUri());
    }

    @Override
    public void delete(MagnetUri entityUri) throws ResourceDoesNotExistException {
        // A null URI is reported as not existing without sending a request.
        if (null == entityUri) {
            throw new ResourceDoesNotExistException();
        }
        final DeleteRequest delete = getConnection().buildDelete(entityUri);
        executeDelete(delete);
    }

    /**
     * Shared by delete and remove; OK is the only status treated as success.
     */
    private void executeDelete(final DeleteRequest delete) {
        Response response = null;
        Exception propagated = null;
        try {
            response = delete.execute();
            final int statusCode = response.getStatusCode();
            if (statusCode != MagnetRestLikeConnectionService.HTTP_STATUS_OK) {
                propagated = mapResponseToException(response);
            }
        } catch (final Exception e) {
            throw new PlatformRuntimeException(e);
        } finally {
            close(response);
        }
        throwAsRuntimeExceptionIfNotNull(propagated);
    }

    @Override
    public Data getDataAttribute(MagnetUri toRead, String dataPropertyName) throws ResourceDoesNotExistException {
        // The data attribute is addressed as a relationship path under the resource, with no
        // query.
        final GetRequest httpGet = getConnection().buildRelativeGet(toRead, dataPropertyName, null);
        Throwable propagated = null;
        Data toReturn = null;
        try {
            // Not closed in a finally block: on success the returned Data streams from this
            // response, and its dispose method closes it.
            final Response response = httpGet.execute();
            final int statusCode = response.getStatusCode();
            if (statusCode != MagnetRestLikeConnectionService.HTTP_STATUS_OK) {
                switch (statusCode) {
                // No-content means the attribute holds no data; the response is closed and null
                // returned.
                case MagnetRestLikeConnectionService.HTTP_STATUS_NOCONTENT:
                    close(response);
                    return null;
                default:
                    try {
                        propagated = mapResponseToException(response);
                    } finally {
                        close(response);
                    }
                }
            } else {
                // The MIME type is read once, when the Data object is created.
                final String mimeType = response.getFirstHeaderAsString("Content-Type");
                toReturn = new Data() {

                    @Override
                    public InputStream getInputStream() throws IOException {
                        try {
                            // If the content cannot be obtained, the response is closed and the
                            // error is rethrown as IOException.
                            return response.getEntityContent();
                        } catch (Throwable t) {
                            ResourceManagerRestImpl.this.close(response);
                            throw new IOException(t);
                        }
                    }

                    @Override
                    public long getSize() {
                        // A missing, empty or non-numeric Content-Length header gives -1.
                        String length = response.getFirstHeaderAsString("Content-Length");
                        if (length != null && length.length() > 0) {
                            try {
                                return Long.parseLong(length);
                            } catch (NumberFormatException e) {
                            }
                        }
                        return -1;
                    }

                    @Override
                    public void dispose() {
                        ResourceManagerRestImpl.this.close(response);
                    }

                    @Override
                    public String getMimeType() {
                        return mimeType;
                    }

                };
            }
        } catch (final Exception e) {
            throw new PlatformRuntimeException(e);
        }
        throwAsRuntimeExceptionIfNotNull(propagated);
        assert toReturn != null;
        return toReturn;
    }

    /**
     * Does nothing for null; runtime exceptions are rethrown unchanged, and checked ones are
     * wrapped in MagnetRestException.
     */
    private void throwAsRuntimeExceptionIfNotNull(final Throwable propagated) {
        if (propagated != null) {
            if (RuntimeException.class.isInstance(propagated)) {
                throw RuntimeException.class.cast(propagated);
            } else {
                throw new MagnetRestException(propagated);
            }
        }
    }

    @Override
    public void setDataAttribute(final MagnetUri toWrite, final String dataPropertyName, final Data value)
            throws ResourceDoesNotExistException {
        // The data is written with a PUT to the attribute's path under the resource.
        final PutRequest httpPut = getConnection().buildRelativePut(toWrite, dataPropertyName);
        Exception propagated = null;
        Response response = null;
        try {
            // The body is streamed from the value with its declared size, and its MIME type is
            // sent as Content-Type.
            httpPut.setEntity(value.getInputStream(), value.getSize());
            httpPut.addHeader("Content-Type", value.getMimeType());
            response = httpPut.execute();
            final int statusCode = response.getStatusCode();
            if (statusCode != MagnetRestLikeConnectionService.HTTP_STATUS_OK) {
                propagated = mapResponseToException(response);
            }
        } catch (final Exception e) {
            throw new PlatformRuntimeException(e);
        } finally {
            close(response);
        }
        throwAsRuntimeExceptionIfNotNull(propagated);

    }

    @Override
    public String getVersion() {
        // Returns a fixed version string.
        return "2.2.1";
    }

}
