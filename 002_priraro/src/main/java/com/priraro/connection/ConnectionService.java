package com.priraro.connection;

import com.priraro.inject.Contract;

/**
 * A connection to a server, identified by its base URI.
 */
@Contract
public interface ConnectionService {

    /**
     * @return the base URI of the connected server, or null when not connected
     */
    String getBaseUri();

    boolean isConnected();

    /**
     * @return true while a connection attempt is under way
     */
    boolean isConnecting();

    /**
     * @return true once logged in
     */
    boolean isAuthenticated();

    String getVersion();

    /**
     * Attempts to connect with the current configuration; failures are logged, not thrown.
     */
    void tryConnect();
}
