/*
 * Gates work on the kind of active network: the constructor gets the ConnectivityManager through
 * the Context stored in Environment, and isAllowed checks the active network type on every call.
 */
package com.priraro.android.async;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.priraro.async.Constraint;
import com.priraro.config.common.Environment;

import javax.inject.Singleton;

/**
 * A Constraint that is allowed only while a Wifi, Bluetooth or Ethernet network is connected.
 */
@Singleton
public class WifiConstraint implements Constraint {
    private static final String TAG = "WifiConstraint";

    protected ConnectivityManager mConMgr;

    public WifiConstraint() {
        // The Context must already be registered in Environment under its class name before this
        // constructor runs.
        Context context = (Context) Environment.getInstance().getVal(Context.class.getName());
        mConMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    public boolean isAllowed() {
        boolean allowed = false;

        // Only non-metered network types are accepted
        NetworkInfo nwInfo = mConMgr.getActiveNetworkInfo();
        if (nwInfo != null) {
            // Wifi, Bluetooth and Ethernet yield the connected state; mobile or other types, or no
            // active network, leave allowed false.
            switch (nwInfo.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                case ConnectivityManager.TYPE_BLUETOOTH:
                case ConnectivityManager.TYPE_ETHERNET:
                    allowed = nwInfo.isConnected();
                    break;
                default:
                    break;
            }
        }

        Log.d(TAG, "isAllowed() = " + allowed);
        return allowed;
    }
}
