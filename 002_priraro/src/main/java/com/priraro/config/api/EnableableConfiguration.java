package com.priraro.config.api;

import com.priraro.inject.DefaultValue;

/**
 * Configuration that can be switched off.
 */
public interface EnableableConfiguration {

    @DefaultValue("true")
    boolean isEnabled();
}
