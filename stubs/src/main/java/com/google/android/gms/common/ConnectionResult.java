/*
 * Stand-in for the removed Play-services location API (pre-7.0 com.google.android.gms), which the
 * registry no longer serves. Plain device stand-in, own code, with only the members the project
 * calls.
 */
package com.google.android.gms.common;

/**
 * The outcome of a failed client connection.
 */
public final class ConnectionResult {

    /** The service the client needs is missing on the device. */
    public static final int SERVICE_MISSING = 1;

    private final int mStatusCode;

    public ConnectionResult(int statusCode) {
        mStatusCode = statusCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + mStatusCode + "}";
    }
}
