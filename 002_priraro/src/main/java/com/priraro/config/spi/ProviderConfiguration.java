package com.priraro.config.spi;

import com.priraro.config.api.Configuration;

import java.util.Collection;

/**
 * One configuration of a config-bean type.
 */
public interface ProviderConfiguration<T> {

    /** The values as a bean; absent values give the bean's defaults. */
    T getConfigBean();

    Configuration getConfiguration();

    Collection<Class<?>> getConfigTypes();

    /** The file the configuration was read from or is written to, or null. */
    String getFileNamePath();

    void setFileNamePath(String path);

    /** True for a configuration made from the defaults only. */
    boolean isDefaultConfig();
}
