package com.priraro.common;

/**
 * Unchecked I/O failure. A local one happened on this side, without a round trip to the server.
 */
public class PlatformRuntimeIOException extends PlatformRuntimeException {

    private static final long serialVersionUID = 1L;

    private final boolean local;

    public PlatformRuntimeIOException() {
        this.local = false;
    }

    public PlatformRuntimeIOException(String message) {
        super(message);
        this.local = false;
    }

    public PlatformRuntimeIOException(String message, Exception cause, boolean local) {
        super(message, cause);
        this.local = local;
    }

    public PlatformRuntimeIOException(Throwable cause) {
        super(cause);
        this.local = false;
    }

    public boolean isLocal() {
        return local;
    }
}
