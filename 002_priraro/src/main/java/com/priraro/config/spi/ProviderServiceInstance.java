package com.priraro.config.spi;

/**
 * A service instance created for a configuration.
 */
public interface ProviderServiceInstance<T> {

    T getServiceInstance();

    ProviderConfiguration<?> getProviderConfiguration();
}
