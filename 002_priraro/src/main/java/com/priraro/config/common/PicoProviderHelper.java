package com.priraro.config.common;

/**
 * Older name of {@link ProviderHelper}.
 */
public class PicoProviderHelper extends ProviderHelper {

    private static final PicoProviderHelper INSTANCE = new PicoProviderHelper();

    protected PicoProviderHelper() {
    }

    public static PicoProviderHelper getInstance() {
        return INSTANCE;
    }
}
