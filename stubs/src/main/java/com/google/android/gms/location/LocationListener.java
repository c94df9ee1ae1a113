/*
 * Stand-in for the removed Play-services location API (pre-7.0 com.google.android.gms), which the
 * registry no longer serves. Plain device stand-in, own code, with only the members the project
 * calls.
 */
package com.google.android.gms.location;

import android.location.Location;

/**
 * Receives location updates requested from a {@link LocationClient}.
 */
public interface LocationListener {
    void onLocationChanged(Location location);
}
