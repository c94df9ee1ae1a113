package com.priraro.config.common;

/**
 * Older name of {@link ProviderHelper}.
 */
public class NanoProviderHelper extends ProviderHelper {

    private static final NanoProviderHelper INSTANCE = new NanoProviderHelper();

    protected NanoProviderHelper() {
    }

    public static NanoProviderHelper getInstance() {
        return INSTANCE;
    }
}
