package com.priraro.common;

/**
 * Mutable holder, used as an out-parameter.
 */
public class SimpleReferenceWriteable<T> extends SimpleReference<T> {

    public SimpleReferenceWriteable() {
    }

    public SimpleReferenceWriteable(T initial) {
        super(initial);
    }

    public void set(T value) {
        this.value = value;
    }
}
