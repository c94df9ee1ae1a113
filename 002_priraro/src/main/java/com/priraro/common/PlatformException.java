package com.priraro.common;

/**
 * Checked platform failure.
 */
public class PlatformException extends Exception {

    private static final long serialVersionUID = 1L;

    public PlatformException(String message) {
        super(message);
    }
}
