package com.priraro.android.propagator;

import static com.priraro.mobile.android.settings.AndroidSettingsConstants.MAGNET_SHARED_PREFERENCE_FILE_NAME;
import static com.priraro.mobile.android.settings.AndroidSettingsConstants.PREFS_KEY_LOCATION_LAST_UPDATE_TIME;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.priraro.context.spi.BeforeContextRunnable;

import javax.inject.Singleton;

/**
 * Puts the device location ("latitude,longitude") into each conversation context under
 * "Geolocation", which goes to the server as a request header. The location is sampled for
 * windowDuration ms at most once per windowInterval ms, from the best enabled provider for the
 * configured accuracy, power and altitude needs. Without location permission nothing is added.
 */
@Singleton
public class GeolocationPropagator implements BeforeContextRunnable {

    public static final String GEOLOCATION = "Geolocation";

    private final GeolocationConfigBean mConfig;
    private final Context mContext;
    private final SharedPreferences mPrefs;
    private volatile Location mLocation;
    private long mWindowStart;

    public GeolocationPropagator(FactoryGeolocationConfig config) {
        mConfig = config;
        mContext = config.mContext;
        mPrefs = mContext.getSharedPreferences(MAGNET_SHARED_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public void runBefore(com.priraro.context.api.Context ctx) throws Exception {
        if (!mConfig.isEnabled()) {
            return;
        }
        maybeOpenWindow();
        Location loc = mLocation;
        if (loc != null) {
            ctx.setAttribute(com.priraro.context.api.Context.Type.CONVERSATION, GEOLOCATION,
                loc.getLatitude() + "," + loc.getLongitude());
        }
    }

    private void maybeOpenWindow() {
        long now = System.currentTimeMillis();
        synchronized (this) {
            long last = Math.max(mWindowStart, mPrefs.getLong(PREFS_KEY_LOCATION_LAST_UPDATE_TIME, 0));
            if (now - last < mConfig.getWindowInterval()) {
                return;
            }
            mWindowStart = now;
        }
        final LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(mConfig.getAccuracy());
        criteria.setPowerRequirement(mConfig.getPowerRequirement());
        criteria.setAltitudeRequired(mConfig.getAltitudeRequired());
        String provider = null == lm ? null : lm.getBestProvider(criteria, true);
        if (provider == null) {
            return;
        }
        try {
            if (mLocation == null) {
                mLocation = lm.getLastKnownLocation(provider);
            }
            final LocationListener listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    mLocation = location;
                    mPrefs.edit().putLong(PREFS_KEY_LOCATION_LAST_UPDATE_TIME,
                        System.currentTimeMillis()).apply();
                }
                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }
                @Override
                public void onProviderEnabled(String provider) {
                }
                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            lm.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    lm.removeUpdates(listener);
                }
            }, mConfig.getWindowDuration());
        } catch (SecurityException e) {
            // no location permission: no location
        }
    }

    /**
     * The factory defaults of {@link GeolocationConfigBean}, with the app's Context.
     */
    public static class FactoryGeolocationConfig implements GeolocationConfigBean {
        private final Context mContext;

        public FactoryGeolocationConfig(Context context) {
            mContext = context.getApplicationContext();
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public int getAccuracy() {
            return Integer.parseInt(DEFAULT_ACCURACY);
        }

        @Override
        public boolean getAltitudeRequired() {
            return Boolean.parseBoolean(DEFAULT_ALT_REQUIRED);
        }

        @Override
        public int getPowerRequirement() {
            return Integer.parseInt(DEFAULT_POWER);
        }

        @Override
        public long getWindowInterval() {
            return Long.parseLong(DEFAULT_WINDOW_INTERVAL);
        }

        @Override
        public long getWindowDuration() {
            return Long.parseLong(DEFAULT_WINDOW_DURATION);
        }
    }
}
