package com.priraro.connection;

import com.priraro.inject.Contract;

/**
 * Told of the state changes of a {@link ConnectionService}.
 */
@Contract
public interface ConnectionServiceListener {

    public static enum Event {
        CONNECTING,
        CONNECTED,
        DISCONNECTED,
        AUTHENTICATED,
        UNAUTHENTICATED,
        BAD_CREDENTIALS,
        BAD_VERSION
    }

    /**
     * @return false to stop the event from reaching later listeners
     */
    boolean onConnectionEvent(ConnectionService connectionService, Event event);
}
