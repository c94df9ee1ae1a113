package com.priraro.mobile.android.bootstrap.assets;

import com.priraro.config.common.DefaultServiceFinder;

/**
 * The Android finder over the service descriptors packaged on the class path; loaded by name from
 * {@code AndroidServiceFinder}.
 */
public class RegisteredServices1 extends DefaultServiceFinder {

    public RegisteredServices1() {
    }
}
