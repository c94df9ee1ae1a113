package com.priraro.common.api;

/**
 * A handle on a value or service, possibly resolved on each {@link #get()}; get may return null.
 */
public interface Reference<T> {

    T get();

    /** The class of the referenced service or value. */
    Class<?> getType();
}
