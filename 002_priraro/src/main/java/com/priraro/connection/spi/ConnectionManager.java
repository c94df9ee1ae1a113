package com.priraro.connection.spi;

import com.priraro.inject.Contract;

/**
 * Tells whether the network, and so the server, can be reached now.
 */
@Contract
public interface ConnectionManager {

    boolean isOnline();
}
