package com.priraro.rest.client.api;

import com.priraro.inject.Contract;

@Contract
/**
 * <p>Implementers of this interface are responsible for handling an exception
 * that occurs while interacting with the Rest Like connection.</p>
 *
 */
public interface MagnetRestExceptionHandler {

    /**
     * Receives any Throwable, not only MagnetRestException subclasses.
     */
    void handleException(Throwable t);
}
