package com.priraro.spi.impl;

import com.priraro.common.PlatformException;
import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.api.IterableResource;

import java.util.Iterator;

/**
 * Gives {@link #uniqueResult()} and {@link #firstResult(boolean)} on top of the iterator.
 */
public abstract class AbstractIterableResource<T> implements IterableResource<T> {

    protected AbstractIterableResource() {
    }

    @Override
    public T uniqueResult() throws PlatformException {
        Iterator<T> it = iterator();
        if (!it.hasNext()) {
            return null;
        }
        T result = it.next();
        if (it.hasNext()) {
            throw new PlatformException("Non unique result found");
        }
        return result;
    }

    @Override
    public T firstResult(boolean expected) throws PlatformRuntimeException {
        Iterator<T> it = iterator();
        if (it.hasNext()) {
            return it.next();
        }
        if (expected) {
            throw new PlatformRuntimeException("No result found");
        }
        return null;
    }
}
