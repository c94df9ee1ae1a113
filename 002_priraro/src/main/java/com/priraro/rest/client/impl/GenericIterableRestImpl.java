/*
 * Wraps a paged REST collection so callers can walk its items, with later pages fetched as they
 * are needed. The Builder picks a Converter from the collection's type and by-value flag. The
 * iterator reads items from the current page and passes each through that converter. When a page
 * is used up, the iterator follows the page's next-page URL with a JSON GET and replaces the page.
 * getPage fetches one numbered page from the first page's cursor URL, and close sends a DELETE to
 * that URL; every response goes through the shared close helper in a finally block.
 */
package com.priraro.rest.client.impl;

import com.priraro.common.PlatformRuntimeException;
import com.priraro.connection.restlike.DeleteRequest;
import com.priraro.connection.restlike.GetRequest;
import com.priraro.connection.restlike.MagnetRestLikeConnectionService;
import com.priraro.connection.restlike.Response;
import com.priraro.model.api.Resource;
import com.priraro.model.api.ResourceDoesNotExistException;
import com.priraro.model.api.ResourceManager;
import com.priraro.model.api.ResourceNode;
import com.priraro.model.impl.RestGenericCollection;
import com.priraro.spi.impl.AbstractIterableResource;

import java.io.IOException;
import java.net.URL;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * {@link IterableResource} that supports paging over REST. How the actual iterator behaves depends on
 * the type. However, the paging will typically go through the same process. Make a REST call to
 * get a collection with a cursor. The cursor is passed to sequential calls to get additional
 * collections. The collections hold pages of results.
 * @param <A> the type in the collection
 * @param <B> the type after conversion if needed (URL will be converted to Entity)
 *
 */
public class GenericIterableRestImpl<A, B extends ResourceNode> extends AbstractIterableResource<B> {
    /**
     * Used for the page-advancing GETs, the numbered-page GET and the cursor DELETE.
     */
    private final MagnetRestLikeConnectionService connection;
    /**
     * First collection the server returned: it holds the total size, page size, type and cursor
     * URL. Iterators keep their own page variable, so getSize, pageSize, getPage and close keep
     * reading this first page's values.
     */
    private final RestGenericCollection<A, B> result;
    /**
     * Set once by the Builder and applied to every element returned by both kinds of iterator.
     */
    private final Converter<A, B> converter;

    /**
     * Private, so instances come only from Builder.build, which always supplies a converter.
     */
    private GenericIterableRestImpl(MagnetRestLikeConnectionService connection,
                                   RestGenericCollection<A, B> result, Converter<A, B> converter) {
        this.connection = connection;
        this.result = result;
        this.converter = converter;
    }

    @Override
    public String toString() {
        // String.valueOf renders a null collection as "null" instead of throwing.
        return String.valueOf(result);
    }

    @Override
    public void close() throws IOException {
        // Delete the cursor if there was one.
        URL nextPageUrl = result.getNextPageUrl();
        // Without a next-page URL there is no cursor to release, so no request is sent.
        if (nextPageUrl == null) {
            return;
        }
        DeleteRequest httpDelete = connection.buildDelete(result.getNextPageUrl());
        Response response = null;
        try {
            response = httpDelete.execute();
        } catch (Exception e) {
            // Any failure of the DELETE, runtime ones included, is wrapped to fit close's
            // IOException signature.
            throw new IOException(e);
        } finally {
            // response is still null if execute threw; the helper accepts that.
            close(response);
        }
    }

    /**
     * Utility method to close a {@link Response} used from within the methods
     * of this class.
     */
    protected void close(final Response response) {
        // The null check lets finally blocks call this even when execute failed before assigning
        // the response.
        if (null != response) {
            try {
                response.close();
            } catch (final IOException e) {
                // Rethrown unchecked so that iterator methods, which cannot declare IOException,
                // can use this helper.
                throw new PlatformRuntimeException(e);
            }
        }
    }

    @Override
    public Iterator<B> iterator() {
        return new Iterator<B>() {
            // currentPosition counts items returned across all pages and is checked against the
            // total size; pagePosition is the index inside the current page.
            int currentPosition = 0;
            int pagePosition = 0;
            // Each new iterator starts from the first collection without a request; later pages
            // replace only this local variable.
            RestGenericCollection<A, B> currentPage = result;

            @Override
            public boolean hasNext() {
                // Bounded by the total size, not the page: with total 25 and page size 10 this
                // stays true for 25 calls, and pages are fetched before the 11th and the 21st.
                return currentPosition < currentPage.getTotalSize();
            }

            @Override
            public B next() {
                // When the index reaches the page size, the next page is loaded first: with page
                // size 10, the 11th call fetches page two and reads its index 0.
                if (pagePosition >= currentPage.getPageSize()) {
                    advancePage();
                }

                A toRead = currentPage.getPage().get(pagePosition);
                B result = converter.convert(toRead);
                // Both counters move only after conversion succeeds, so a converter failure leaves
                // the position unchanged.
                currentPosition++;
                pagePosition++;
                return result;
            }

            private void advancePage() {
                // Uses the current page's next-page URL, so each fetched page supplies the cursor
                // for the one after it.
                GetRequest httpGet = connection.buildGet(currentPage.getNextPageUrl(), null);
                httpGet.addHeader(MagnetRestLikeConnectionService.ACCEPT_MEDIA_TYPE_APPLICATION_JSON);
                Response response = null;
                try {
                    response = httpGet.execute();
                    int statusCode = response.getStatusCode();
                    // Any status other than OK is reported as a bad cursor; the catch below wraps
                    // this exception again.
                    if (statusCode != MagnetRestLikeConnectionService.HTTP_STATUS_OK) {
                        throw new PlatformRuntimeException("Invalid cursor URI: " + currentPage.getNextPageUrl());
                    }
                    // A class literal cannot carry type arguments, so the raw class is cast
                    // through Class to the generic type.
                    @SuppressWarnings({ "unchecked", "rawtypes" })
                    final Class<RestGenericCollection<A, B>> type =  (Class<RestGenericCollection<A, B>>) (Class) RestGenericCollection.class;
                    currentPage = response.unwrap(type);
                    // Reset so that next reads index 0 of the new page.
                    pagePosition = 0;

                } catch (final Exception ioe) {
                    throw new PlatformRuntimeException(ioe);
                } finally {
                    close(response);
                }
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("remove is not allowed");
            }

        };
    }

    @Override
    public Integer getSize() {
        // Total across all pages, taken from the first collection.
        return result.getTotalSize();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Class<B> getType() {
        // Unchecked cast of the stored class from the collection's type descriptor.
        return (Class<B>) result.getType().getStoredClass();
    }

    /**
     * Maps a raw page element (for example a URL) to the element type exposed by the iterators.
     */
    public interface Converter<A, B> {
        B convert(A value);
    }

    /**
     * Converts a URL into a resource by passing the URL through the URL translator
     * and then reading the resource from the resource manager.
     */
    protected static class URLConverter<T extends Resource> implements Converter<URL, T> {
        private final MagnetRestLikeConnectionService connection;
        private final ResourceManager entities;

        URLConverter(MagnetRestLikeConnectionService connection, ResourceManager entities) {
            this.connection = connection;
            this.entities = entities;
        }

        @Override
        public T convert(URL toRead) {
            try {
                // Each URL is translated into a MagnetUri by the connection and then read through
                // the resource manager, one read per element.
                return entities.read(connection.translateUrl(toRead.toString()));
            } catch (final ResourceDoesNotExistException e) {
                // Surfaced unchecked so that Iterator.next can propagate a missing resource.
                throw new PlatformRuntimeException(e);
            }
        }
    }

    /**
     * Returns whatever is stored in the collection unchanged.
     */
    protected static class IdentityConverter<T extends ResourceNode> implements Converter<T, T> {
        @Override
        public T convert(T element) {
            return element;
        }
    }



    /**
     * Used to build GenericIterableRestImpls.
     */
    public static class Builder<A, B extends Resource> {
        /**
         * No defaults: build reads collection, so collection must be set first, and connection and
         * entities are needed by the URL converter.
         */
        private MagnetRestLikeConnectionService connection;
        private RestGenericCollection<A, B> collection;
        private ResourceManager entities;
        /**
         * Filled in by build, not by a setter.
         */
        private Converter<A, B> converter;

        public Builder<A, B> connection(MagnetRestLikeConnectionService connection) {
            this.connection = connection;
            return this;
        }

        public Builder<A, B> collection(RestGenericCollection<A, B> collection) {
            this.collection = collection;
            return this;
        }

        public Builder<A, B> entities(ResourceManager entities) {
            this.entities = entities;
            return this;
        }

        @SuppressWarnings({ "unchecked", "rawtypes" })
        public GenericIterableRestImpl<A, B> build() {
            final RestGenericCollection.Type type = collection.getType();
            switch (type) {
            // Entities stored by value are returned as they are; otherwise the page holds URLs
            // that are resolved one by one through entities.
            case ENTITY:
                if (collection.isByValue()) {
                    // IdentityConverter is a Converter of B to B, so the raw cast is needed to
                    // store it as a Converter of A to B; the cast is unchecked.
                    this.converter = (Converter<A, B>) (Converter) new IdentityConverter<B>();
                } else {
                    this.converter = (Converter<A, B>) (Converter) new URLConverter<B>(connection, entities);
                }
                break;
            case NODE:
            case PROJECTION:
                // Nothing to do, no conversion needed.
                this.converter = (Converter<A, B>) (Converter) new IdentityConverter<B>();
                break;
            default:
                // Any type other than ENTITY, NODE or PROJECTION is rejected.
                throw new IllegalStateException("type:" + type);
            }
            // entities is not passed on; only the URLConverter keeps it.
            return new GenericIterableRestImpl<A, B>(connection, collection, converter);
        }
    }

    @Override
    public Integer pageSize() {
        return result.getPageSize();
    }

    @Override
    public Iterator<B> getPage(final int i) {
        @SuppressWarnings("unchecked")
        final GetRequest httpGet = connection.buildGet(result.getNextPageUrl(), null);
        httpGet.addParameter("_magnet_page", Integer.toString(i));
        httpGet.addHeader(MagnetRestLikeConnectionService.ACCEPT_MEDIA_TYPE_APPLICATION_JSON);
        Response response = null;
        try {
            response = httpGet.execute();
            final int statusCode = response.getStatusCode();
            if (statusCode != MagnetRestLikeConnectionService.HTTP_STATUS_OK) {
                throw new PlatformRuntimeException("Invalid cursor URI: " + result
                        .getNextPageUrl());
            }
            // This local shadows the field; the returned iterator reads only this single fetched
            // page.
            final RestGenericCollection<A, B> result = response.unwrap(RestGenericCollection.class);
            return new Iterator<B>() {
                int pagePosition = 0;

                @Override
                public boolean hasNext() {
                    // Bounded by the page size alone; this iterator never moves to another page.
                    return pagePosition < result.getPageSize();
                }

                @Override
                public B next() {
                    // The explicit bound check throws NoSuchElementException instead of indexing
                    // past the page.
                    if (!hasNext()) {
                        throw new NoSuchElementException("Iterator as been advanced past the end of the cursor");
                    }
                    final A toRead = result.getPage().get(
                            pagePosition);
                    // Conversion happens lazily on each call, after the finally below has closed
                    // the response; with URLConverter each call issues its own read.
                    final B element = converter
                            .convert(toRead);
                    pagePosition++;

                    return element;
                }

                @Override
                public void remove() {
                    throw new UnsupportedOperationException("remove is not allowed");
                }

            };
        } catch (final Exception ioe) {
            throw new PlatformRuntimeException(ioe);
        } finally {
            // Runs once the page has been unwrapped, before the caller starts iterating.
            close(response);
        }
    }
}
