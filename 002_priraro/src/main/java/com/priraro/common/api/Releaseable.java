package com.priraro.common.api;

/**
 * Something that can be given back, e.g. a service registration.
 */
public interface Releaseable {

    void release();
}
