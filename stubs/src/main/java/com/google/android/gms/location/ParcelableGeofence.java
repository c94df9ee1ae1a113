/*
 * Stand-in for the removed Play-services location API (pre-7.0 com.google.android.gms), which the
 * registry no longer serves. Plain device stand-in, own code, with only the members the project
 * calls.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.os.SystemClock;

/**
 * The geofence a {@link Geofence.Builder} builds, with the state {@link LocationClient} tracks.
 */
final class ParcelableGeofence implements Geofence {
    final String mRequestId;
    final double mLatitude;
    final double mLongitude;
    final float mRadius;
    final int mTransitions;
    /** Elapsed-realtime end of the geofence, set when it is added; Long.MAX_VALUE for never. */
    long mExpiresAt = Long.MAX_VALUE;
    final long mExpiration;
    /** Whether the last location was inside; null until the first location. */
    Boolean mInside;
    /** Sent on each transition. */
    PendingIntent mPendingIntent;

    ParcelableGeofence(String requestId, double latitude, double longitude, float radius,
        long expiration, int transitions) {
        mRequestId = requestId;
        mLatitude = latitude;
        mLongitude = longitude;
        mRadius = radius;
        mExpiration = expiration;
        mTransitions = transitions;
    }

    void start(PendingIntent pendingIntent) {
        mPendingIntent = pendingIntent;
        mInside = null;
        mExpiresAt = mExpiration < 0 ? Long.MAX_VALUE : SystemClock.elapsedRealtime() + mExpiration;
    }

    @Override
    public String getRequestId() {
        return mRequestId;
    }
}
