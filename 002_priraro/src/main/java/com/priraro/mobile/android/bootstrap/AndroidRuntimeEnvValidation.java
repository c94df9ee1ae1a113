package com.priraro.mobile.android.bootstrap;

import android.content.Context;

import com.priraro.config.common.Environment;
import com.priraro.inject.AvailabilityFilter;

/**
 *
 * Look for a reference that should always be present in an Android Runtime Environment
 * using the Environment. If the Android context is not registered there, we assume
 * we're not running on Android.
 *
 * @see com.priraro.config.common.Environment
 * @see com.priraro.inject.AvailabilityConstraint
 *
 *
 */
public class AndroidRuntimeEnvValidation implements AvailabilityFilter {
    @Override
    public boolean isAllowed(Class<?> contract) {
        Environment env = Environment.getInstance();
        // The Context is registered under its class name. Any non-null value there makes
        // Android-only contracts available.
        Object ctx = env.getVal(Context.class.getName());
        return null!=ctx;
    }
}
