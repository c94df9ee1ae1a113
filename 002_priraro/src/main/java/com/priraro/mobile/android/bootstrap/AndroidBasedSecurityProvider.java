package com.priraro.mobile.android.bootstrap;

import android.content.Context;

import com.priraro.inject.Contract;

/**
 *
 * Contract for a security provider that is initialized with the Android context.
 *
 */
@Contract
public interface AndroidBasedSecurityProvider {
    /**
     * Initializes the provider.
     *
     * @param ctx non-null android context initialized.
     * @return the result of the initialization, possibly null.
     */
    Object init(Context ctx);
}
