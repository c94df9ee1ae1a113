/*
 * Stand-in for the removed Play-services location API (pre-7.0 com.google.android.gms), which the
 * registry no longer serves. Plain device stand-in, own code, with only the members the project
 * calls.
 */
package com.google.android.gms.common;

import android.os.Bundle;

/**
 * A client that connects to a device service and reports the connection through callbacks.
 */
public interface GooglePlayServicesClient {

    void connect();

    void disconnect();

    boolean isConnected();

    boolean isConnecting();

    interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onDisconnected();
    }

    interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
