package com.priraro.connection.spi;

import com.priraro.connection.ConnectionService;
import com.priraro.connection.ConnectionServiceConfigBean;
import com.priraro.inject.Contract;

import java.util.List;

/**
 * Makes connection services for the protocols it supports.
 */
@Contract
public interface ConnectionServiceProvider {

    String getName();

    List<String> getSupportedProtocols();

    /**
     * @return a new, not yet connected service bound to the configuration
     */
    ConnectionService createConnectionService(ConnectionServiceConfigBean cfg);
}
