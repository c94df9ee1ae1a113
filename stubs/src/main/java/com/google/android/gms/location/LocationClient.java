/*
 * Stand-in for the removed Play-services location API (pre-7.0 com.google.android.gms), which the
 * registry no longer serves. Plain device stand-in, own code, with only the members the project
 * calls: it works over the platform LocationManager. Connecting and the result listeners are
 * asynchronous on the main looper, as with Play services. Geofences stay registered for the
 * process after the client disconnects; each location is checked against them, and an ENTER or
 * EXIT sends the geofence's PendingIntent with the transition and the geofence id filled in.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Location updates, the last known location and geofences.
 */
public class LocationClient implements GooglePlayServicesClient {

    private static final String EXTRA_TRANSITION =
        "com.google.android.location.intent.extra.transition";
    private static final String EXTRA_GEOFENCE_IDS =
        "com.google.android.location.intent.extra.geofence_list";
    private static final String EXTRA_ERROR_CODE =
        "com.google.android.location.intent.extra.error_code";
    private static final int STATUS_SUCCESS = 0;
    private static final int STATUS_GEOFENCE_NOT_AVAILABLE = 1000;

    /** Geofences of the process by request id, with the manager and listener watching them. */
    private static final Map<String, ParcelableGeofence> sGeofences =
        new LinkedHashMap<String, ParcelableGeofence>();
    private static LocationManager sGeofenceManager;
    private static android.location.LocationListener sGeofenceListener;

    private final Context mContext;
    private final ConnectionCallbacks mCallbacks;
    private final OnConnectionFailedListener mFailedListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<LocationListener, android.location.LocationListener> mListeners =
        new HashMap<LocationListener, android.location.LocationListener>();
    private LocationManager mLocationManager;
    private volatile boolean mConnecting;
    private volatile boolean mConnected;

    public LocationClient(Context context, ConnectionCallbacks callbacks,
        OnConnectionFailedListener failedListener) {
        mContext = context.getApplicationContext();
        mCallbacks = callbacks;
        mFailedListener = failedListener;
    }

    @Override
    public void connect() {
        if (mConnected || mConnecting) {
            return;
        }
        mConnecting = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mConnecting) {
                    return; // disconnected meanwhile
                }
                mConnecting = false;
                mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
                if (mLocationManager == null) {
                    mFailedListener.onConnectionFailed(
                        new ConnectionResult(ConnectionResult.SERVICE_MISSING));
                } else {
                    mConnected = true;
                    mCallbacks.onConnected(null);
                }
            }
        });
    }

    @Override
    public void disconnect() {
        mConnecting = false;
        if (mConnected) {
            mConnected = false;
            for (android.location.LocationListener l : mListeners.values()) {
                mLocationManager.removeUpdates(l);
            }
            mListeners.clear();
        }
    }

    @Override
    public boolean isConnected() {
        return mConnected;
    }

    @Override
    public boolean isConnecting() {
        return mConnecting;
    }

    public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
        checkConnected();
        Criteria criteria = new Criteria();
        criteria.setAccuracy(request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
            ? Criteria.ACCURACY_FINE : Criteria.ACCURACY_COARSE);
        String provider = mLocationManager.getBestProvider(criteria, true);
        if (provider == null) {
            return;
        }
        android.location.LocationListener l = new PlatformListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        mLocationManager.requestLocationUpdates(provider, request.getInterval(), 0, l,
            Looper.getMainLooper());
        mListeners.put(listener, l);
    }

    /**
     * @return the most recent location known to any enabled provider, or null.
     */
    public Location getLastLocation() {
        checkConnected();
        Location best = null;
        for (String provider : mLocationManager.getProviders(true)) {
            Location l = mLocationManager.getLastKnownLocation(provider);
            if (l != null && (best == null || l.getTime() > best.getTime())) {
                best = l;
            }
        }
        return best;
    }

    public void addGeofences(List<Geofence> geofences, PendingIntent pendingIntent,
        final OnAddGeofencesResultListener listener) {
        checkConnected();
        final String[] ids = new String[geofences.size()];
        int status = STATUS_SUCCESS;
        synchronized (sGeofences) {
            for (int i = 0; i < ids.length; i++) {
                ParcelableGeofence g = (ParcelableGeofence) geofences.get(i);
                g.start(pendingIntent);
                sGeofences.put(g.getRequestId(), g);
                ids[i] = g.getRequestId();
            }
            if (sGeofenceListener == null || sGeofenceManager != mLocationManager) {
                String provider = mLocationManager.getBestProvider(new Criteria(), true);
                if (provider == null) {
                    status = STATUS_GEOFENCE_NOT_AVAILABLE;
                } else {
                    sGeofenceManager = mLocationManager;
                    sGeofenceListener = new PlatformListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            checkGeofences(location);
                        }

                        @Override
                        public void onProviderDisabled(String provider) {
                            sendGeofenceError(STATUS_GEOFENCE_NOT_AVAILABLE);
                        }
                    };
                    mLocationManager.requestLocationUpdates(provider, 0, 0, sGeofenceListener,
                        Looper.getMainLooper());
                }
            }
        }
        final int result = status;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAddGeofencesResult(result, ids);
            }
        });
    }

    public void removeGeofences(List<String> geofenceRequestIds,
        final OnRemoveGeofencesResultListener listener) {
        checkConnected();
        synchronized (sGeofences) {
            sGeofences.keySet().removeAll(geofenceRequestIds);
            stopIfNoGeofences();
        }
        final String[] ids = geofenceRequestIds.toArray(new String[geofenceRequestIds.size()]);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRemoveGeofencesByRequestIdsResult(STATUS_SUCCESS, ids);
            }
        });
    }

    /**
     * @return the transition of a geofence intent, or -1 for any other intent.
     */
    public static int getGeofenceTransition(Intent intent) {
        return intent.getIntExtra(EXTRA_TRANSITION, -1);
    }

    /**
     * @return whether the intent reports a geofence error instead of a transition.
     */
    public static boolean hasError(Intent intent) {
        return intent.hasExtra(EXTRA_ERROR_CODE);
    }

    /**
     * @return the error code of a geofence error intent, or -1 for any other intent.
     */
    public static int getErrorCode(Intent intent) {
        return intent.getIntExtra(EXTRA_ERROR_CODE, -1);
    }

    /**
     * @return the geofences (request ids only) that triggered a geofence intent, or null for any
     *         other intent.
     */
    public static List<Geofence> getTriggeringGeofences(Intent intent) {
        ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_GEOFENCE_IDS);
        if (ids == null) {
            return null;
        }
        List<Geofence> result = new ArrayList<Geofence>();
        for (String id : ids) {
            result.add(new Geofence.Builder().setRequestId(id).build());
        }
        return result;
    }

    private void checkConnected() {
        if (!mConnected) {
            throw new IllegalStateException(
                "Not connected. Call connect() and wait for onConnected() to be called.");
        }
    }

    private void checkGeofences(Location location) {
        long now = SystemClock.elapsedRealtime();
        synchronized (sGeofences) {
            for (Iterator<ParcelableGeofence> it = sGeofences.values().iterator(); it.hasNext();) {
                ParcelableGeofence g = it.next();
                if (now >= g.mExpiresAt) {
                    it.remove();
                    continue;
                }
                float[] dist = new float[1];
                Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    g.mLatitude, g.mLongitude, dist);
                boolean inside = dist[0] <= g.mRadius;
                int transition = 0;
                if (g.mInside == null ? inside : g.mInside != inside) {
                    transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER
                        : Geofence.GEOFENCE_TRANSITION_EXIT;
                }
                g.mInside = inside;
                if ((transition & g.mTransitions) != 0) {
                    Intent fillIn = new Intent();
                    fillIn.putExtra(EXTRA_TRANSITION, transition);
                    fillIn.putStringArrayListExtra(EXTRA_GEOFENCE_IDS,
                        new ArrayList<String>(Collections.singletonList(g.mRequestId)));
                    try {
                        g.mPendingIntent.send(mContext, 0, fillIn);
                    } catch (PendingIntent.CanceledException e) {
                        it.remove();
                    }
                }
            }
            stopIfNoGeofences();
        }
    }

    /** Tells each geofence's pending intent that geofences can't be watched any more. */
    private void sendGeofenceError(int errorCode) {
        synchronized (sGeofences) {
            for (ParcelableGeofence g : sGeofences.values()) {
                Intent fillIn = new Intent();
                fillIn.putExtra(EXTRA_ERROR_CODE, errorCode);
                try {
                    g.mPendingIntent.send(mContext, 0, fillIn);
                } catch (PendingIntent.CanceledException e) {
                    // the caller dropped its intent; nothing to tell
                }
            }
        }
    }

    private static void stopIfNoGeofences() {
        if (sGeofences.isEmpty() && sGeofenceListener != null) {
            sGeofenceManager.removeUpdates(sGeofenceListener);
            sGeofenceListener = null;
        }
    }

    /** A platform listener that only reports locations. */
    private abstract static class PlatformListener implements android.location.LocationListener {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }

    public interface OnAddGeofencesResultListener {
        void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds);
    }

    public interface OnRemoveGeofencesResultListener {
        void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] geofenceRequestIds);

        void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent pendingIntent);
    }
}
