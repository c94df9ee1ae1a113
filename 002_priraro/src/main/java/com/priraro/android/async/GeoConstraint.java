package com.priraro.android.async;

import android.content.Context;
import android.util.Log;

import com.priraro.async.Constraint;
import com.priraro.config.common.Environment;

import javax.inject.Singleton;

/**
 * A {@link Constraint} implementation based on location-based matching.
 *
 */
@Singleton
public class GeoConstraint implements Constraint {
    private static final String TAG = "GeoConstraint";

    /**
     * Only the default store is consulted. A store that is not yet connected yields its latched
     * geofence match instead of waiting (the receiver runs the calls right after latching).
     */
    @Override
    public boolean isAllowed() {
        final Context ctx = (Context) Environment.getInstance().getVal(
            Context.class.getName());

        // The first call here creates the store and starts connecting, so early calls usually see
        // isReady() false.
        GeoStore gs = GeoStore.getInstance(ctx, GeoStore.DEFAULT_STORE);
        boolean isMet = gs.isConstraintStateMet();

        Log.d(TAG, "isAllowed()=" + isMet);
        return isMet;
    }
}
