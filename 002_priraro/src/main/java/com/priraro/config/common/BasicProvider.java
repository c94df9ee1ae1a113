package com.priraro.config.common;

import com.priraro.i18n.PlatformLogMessages;

/**
 * Holder of the configuration layer's log bundle.
 */
public class BasicProvider {

    protected BasicProvider() {
    }

    /**
     * Created on first use.
     */
    public static class LAZY {
        public static final LogMessages log = PlatformLogMessages.get(LogMessages.class);
    }
}
