package com.priraro.common;

import com.priraro.common.api.Reference;

/**
 * Holder of a fixed value; subclasses may compute it by overriding {@link #get()}.
 */
public class SimpleReference<T> implements Reference<T> {

    protected T value;

    public SimpleReference() {
    }

    public SimpleReference(T value) {
        this.value = value;
    }

    @Override
    public T get() {
        return value;
    }

    @Override
    public Class<?> getType() {
        T v = get();
        return null == v ? null : v.getClass();
    }

    @Override
    public String toString() {
        return "Ref[" + value + "]";
    }
}
