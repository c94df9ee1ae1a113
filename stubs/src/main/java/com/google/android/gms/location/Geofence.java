/*
 * Stand-in for the removed Play-services location API (pre-7.0 com.google.android.gms), which the
 * registry no longer serves. Plain device stand-in, own code, with only the members the project
 * calls.
 */
package com.google.android.gms.location;

/**
 * A circular region whose entering or leaving is reported by {@link LocationClient}.
 */
public interface Geofence {

    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    /**
     * Builds a geofence; the request id is required.
     */
    final class Builder {
        private String mRequestId;
        private double mLatitude;
        private double mLongitude;
        private float mRadius;
        private long mExpiration = NEVER_EXPIRE;
        private int mTransitions;

        public Builder setRequestId(String requestId) {
            mRequestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            mLatitude = latitude;
            mLongitude = longitude;
            mRadius = radius;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            mExpiration = durationMillis;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            mTransitions = transitionTypes;
            return this;
        }

        public Geofence build() {
            if (mRequestId == null) {
                throw new IllegalArgumentException("Request ID not set.");
            }
            return new ParcelableGeofence(mRequestId, mLatitude, mLongitude, mRadius,
                mExpiration, mTransitions);
        }
    }
}
