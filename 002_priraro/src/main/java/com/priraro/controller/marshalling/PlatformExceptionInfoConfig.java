/*
 * Configuration bean with one switch saying whether stack traces are propagated, off unless
 * configured. DefaultConfigBean supplies a fixed value without the config system. Its no-argument
 * constructor matches the declared default of false.
 */
package com.priraro.controller.marshalling;

import com.priraro.config.api.ConfigBean;
import com.priraro.inject.DefaultValue;

import javax.inject.Named;

@ConfigBean
@Named("PlatformExceptionInfoConfig")
public interface PlatformExceptionInfoConfig {

    public static final String TAG_TRANSIENT_CTX_FORCE_STACK = "_forceStackTrace"; 

    @DefaultValue("false")
    public boolean isPropagateStackTraces();

    public static class DefaultConfigBean implements PlatformExceptionInfoConfig {

        private final boolean isPropagateStackTraces;

        public DefaultConfigBean() {
            this(false);
        }

        public DefaultConfigBean(boolean isPropagatedStackTraces) {
            this.isPropagateStackTraces = isPropagatedStackTraces;
        }

        @Override
        public boolean isPropagateStackTraces() {
            return isPropagateStackTraces;
        }
    }

}
