package com.priraro.android.propagator;

import com.priraro.config.api.ConfigBean;
import com.priraro.config.api.EnableableConfiguration;
import com.priraro.inject.DefaultValue;

import javax.inject.Named;

/**
 * Settings named Geolocation. Each default is a string that is converted to its getter's return
 * type.
 */
@ConfigBean
@Named ("Geolocation")
public interface GeolocationConfigBean extends EnableableConfiguration {
    public final static String DEFAULT_ACCURACY = "2";
    public final static String DEFAULT_POWER = "1";
    public static final String DEFAULT_ALT_REQUIRED = "false";
    public static final String DEFAULT_WINDOW_INTERVAL = "3600000";
    public static final String DEFAULT_WINDOW_DURATION = "30000";

    @DefaultValue(DEFAULT_ACCURACY)
    public int getAccuracy();

    public @DefaultValue(DEFAULT_WINDOW_INTERVAL)
    boolean getAltitudeRequired();

    @DefaultValue(DEFAULT_POWER)
    public int getPowerRequirement();

    @DefaultValue(DEFAULT_WINDOW_INTERVAL)
    public long getWindowInterval();

    @DefaultValue(DEFAULT_WINDOW_DURATION)
    public long getWindowDuration();
}
