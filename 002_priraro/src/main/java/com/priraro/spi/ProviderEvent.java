package com.priraro.spi;

/**
 * Outcome of an intercepted invocation.
 */
public interface ProviderEvent {

    Object getResult();

    boolean wasSuccessful();
}
