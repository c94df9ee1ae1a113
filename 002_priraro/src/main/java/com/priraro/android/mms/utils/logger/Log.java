package com.priraro.android.mms.utils.logger;

/**
 * Static logger of the mobile client managers; the same as {@link com.priraro.mobile.android.Log}.
 */
public class Log extends com.priraro.mobile.android.Log {

    private Log() {
    }
}
