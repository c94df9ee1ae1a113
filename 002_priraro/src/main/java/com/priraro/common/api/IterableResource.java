package com.priraro.common.api;

import com.priraro.common.PlatformException;
import com.priraro.common.PlatformRuntimeException;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;

/**
 * Closeable, possibly paged, query result.
 */
public interface IterableResource<T> extends Iterable<T>, Closeable {

    @Override
    void close() throws IOException;

    @Override
    Iterator<T> iterator();

    /** Number of results, or null when unknown. */
    Integer getSize();

    Class<? super T> getType();

    /** The only result, null when empty; throws when there is more than one. */
    T uniqueResult() throws PlatformException;

    /** The first result; with expected true an empty result throws, otherwise gives null. */
    T firstResult(boolean expected) throws PlatformRuntimeException;

    Integer pageSize();

    /** The given page, or null past the end. */
    Iterator<T> getPage(int pageNo);
}
