package com.priraro.common;

/**
 * Unchecked platform failure.
 */
public class PlatformRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public PlatformRuntimeException() {
        super();
    }

    public PlatformRuntimeException(String message) {
        super(message);
    }

    public PlatformRuntimeException(Throwable cause) {
        super(cause);
    }

    public PlatformRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
