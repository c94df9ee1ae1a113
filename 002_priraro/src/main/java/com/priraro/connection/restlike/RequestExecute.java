package com.priraro.connection.restlike;

/**
 * Sends a request over the network; handed to a
 * {@link com.priraro.connection.restlike.spi.RequestExecuteInterceptor}.
 */
public interface RequestExecute {

    Response execute() throws Exception;

    void release();
}
