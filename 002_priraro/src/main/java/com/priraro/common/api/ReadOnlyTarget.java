package com.priraro.common.api;

import com.priraro.common.PlatformRuntimeException;

/**
 * An object that can be frozen.
 */
public interface ReadOnlyTarget {

    void setReadOnly();

    boolean isReadOnly();

    /** Finishes the object and makes it read-only. */
    void prepare() throws PlatformRuntimeException;
}
