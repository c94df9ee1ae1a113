package com.priraro.android.async;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.priraro.async.CallManager;
import com.priraro.common.api.Reference;
import com.priraro.core.NanoServices;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Broadcast Receiver to receive Location events. This Receiver is pending an
 * Intent from Android's Location Intent and Location Service. When an Intent is
 * received from the LocationService based in a known Geofence area, this
 * receiver will allow Message/ Call processing to be enabled - (not limited to
 * on time processing - i.e. all calls paused/ waiting will be processed).
 */
@Singleton
public class LocationReceiver extends BroadcastReceiver {
    /**
     * Handles geofence events: posts a notification, finds a store whose entry matches the
     * transition, and then runs waiting calls.
     */
    private static final String TAG = "LocationReceiver";

    /**
     * The Action of the Intent used with this BroadcastReceiver
     */
    public static final String LOCATION_CHANGE_ACTION =
        "com.priraro.android.action.LOCATION_CHANGE";

    /**
     * A fixed id makes each event's notification replace the previous one.
     */
    private static final int NOTIFICATION_ID = 10;

    private static final boolean DEBUG = true;

    @Inject
    private Reference<CallManager> mCallMgr;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (DEBUG) {
            Log.d(TAG, "onReceive intent=" + intent);
        }
        if (LocationClient.hasError(intent)) {
            Log.e(TAG, "Geofence error " + LocationClient.getErrorCode(intent));
            return;
        }
        StringBuilder sb = new StringBuilder();
        int transition = LocationClient.getGeofenceTransition(intent);
        List<Geofence> fences = LocationClient
            .getTriggeringGeofences(intent);
        for (Geofence gf : fences) {
            sb.append(gf.getRequestId()).append(',');
        }
        Notification noti =
            new Notification.Builder(context)
                .setSmallIcon(android.R.drawable.ic_menu_compass)
                .setTicker("Geofence")
                .setContentTitle(
                    "Transition: " + GeoStore.TRANSITION_TYPES[transition])
                .setContentText(sb.toString()).setOnlyAlertOnce(true)
                .setAutoCancel(true).getNotification();
        NotificationManager mgr =
            (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mgr.notify(NOTIFICATION_ID, noti);

        boolean wentIn = false;

        List<GeoStore> all = GeoStore.getAllInstances(context);
        // Stores are checked in file-listing order, each waiting up to 500 ms to connect. Stopping
        // at the first match leaves later stores' latches as they were.
        for (GeoStore gs : all) {
            gs.waitForReady(500);
            if ((wentIn = gs.evalConstraintState(intent))) {
                break;
            }
        }

        if (wentIn) {
            // inject dependencies, then run the waiting calls
            NanoServices.getGlobalInstance().initialize(this);
            if (mCallMgr.get() != null) {
                // Runs all waiting calls, not only ones tied to this geofence.
                mCallMgr.get().run();
            } else {
                Log.e(TAG, "Microkernel is not started");
            }
        }
    }
}
