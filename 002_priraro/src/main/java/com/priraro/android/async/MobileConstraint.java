package com.priraro.android.async;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.priraro.async.Constraint;

import javax.inject.Singleton;

/**
 * The Mobile Constraint component.
 * 
 * Defines the behavior specific to mobile networking. The {@link #isAllowed()}
 * method which is an implementation of the {@link Constraint} interface.
 * Extends the {@link WifiConstraint} implementation, so by default it allows
 * WiFi networking.
 */
@Singleton
public class MobileConstraint extends WifiConstraint implements Constraint {
    /**
     * Allows WiFi through the superclass, then WiMAX or fast mobile data. Roaming is refused
     * unless mAllowRoaming is set.
     */
    private static final String TAG = "MobileConstraint";

    /**
     * Enable or disable the constraint while Roaming-
     */
    protected boolean mAllowRoaming = false;

    /*
     * @inheritDoc
     */
    @Override
    public boolean isAllowed() {
        if (super.isAllowed()) {
            return true;
        }
        boolean isAllowed = false;
        NetworkInfo nwInfo = mConMgr.getActiveNetworkInfo();
        if (nwInfo != null) {
            // subType >= HSDPA (8) admits HSDPA and later types; EVDO_A (6) and UMTS (3) are added
            // explicitly. Slower types such as GPRS (1) or EDGE (2) are refused.
            int subType = nwInfo.getSubtype();

            if (nwInfo.getType() == ConnectivityManager.TYPE_WIMAX) {
                isAllowed =
                    nwInfo.isConnected()
                        && (mAllowRoaming || !nwInfo.isRoaming());
            } else if (nwInfo.getType() == ConnectivityManager.TYPE_MOBILE
                && (subType >= TelephonyManager.NETWORK_TYPE_HSDPA
                || subType == TelephonyManager.NETWORK_TYPE_EVDO_A
                || subType == TelephonyManager.NETWORK_TYPE_UMTS)) {
                // should check for roaming
                isAllowed =
                    nwInfo.isConnected()
                        && (mAllowRoaming || !nwInfo.isRoaming());
            }
        }
        Log.d(TAG, "isAllowed()=" + isAllowed);
        return isAllowed;
    }

}
