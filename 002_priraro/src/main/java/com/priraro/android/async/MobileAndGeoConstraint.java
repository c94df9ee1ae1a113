/*
 * Allows work only when the mobile network check passes and then the location check passes,
 * looking up both constraints from the global services registry on every call.
 */
package com.priraro.android.async;

import com.priraro.async.Constraint;
import com.priraro.core.NanoServices;

import javax.inject.Singleton;

/**
 * A {@link Constraint} that combines location-based matching with mobile network
 * connectivity.
 * 
 */
@Singleton
public class MobileAndGeoConstraint implements Constraint {
    private static final String TAG = "MobileAndGeoConstraint";
    /*
     * @inheritDoc
     */
    public boolean isAllowed() {
        MobileConstraint mobile =
            NanoServices.getGlobalInstance().lookupFirst(MobileConstraint.class);

        // The network check runs first, and Wi-Fi also passes it, so the geo store is not queried
        // when no suitable network is up.
        if (!mobile.isAllowed()) {
            return false;
        }
        GeoConstraint geo =
            NanoServices.getGlobalInstance().lookupFirst(GeoConstraint.class);

        return geo.isAllowed();
    }
}
