package com.priraro.mobileserver.android.utils.logger;

/**
 * Static logger of the mobile server client; the same as {@link com.priraro.mobile.android.Log}.
 */
public class Log extends com.priraro.mobile.android.Log {

    private Log() {
    }
}
