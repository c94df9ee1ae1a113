package com.priraro.android.async;

import com.priraro.async.Constraint;
import com.priraro.core.NanoServices;

import javax.inject.Singleton;

/**
 * A Constraint that is allowed only when both the Wifi constraint and the Geo constraint are satisfied.
 */
@Singleton
public class WifiAndGeoConstraint implements Constraint {
    private static final String TAG = "WifiAndGeoConstraint";

    public WifiAndGeoConstraint() {
    }

    @Override
    public boolean isAllowed() {
        // The Wifi check runs first and short-circuits, so the Geo constraint is only looked up
        // and evaluated when Wifi is allowed.
        WifiConstraint wifiConstraint = NanoServices.getGlobalInstance().lookupFirst(WifiConstraint.class);
        if (!wifiConstraint.isAllowed()) {
            return false;
        }
        GeoConstraint geoConstraint = NanoServices.getGlobalInstance().lookupFirst(GeoConstraint.class);
        return geoConstraint.isAllowed();
    }
}
