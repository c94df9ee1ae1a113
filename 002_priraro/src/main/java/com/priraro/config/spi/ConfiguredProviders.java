package com.priraro.config.spi;

import com.priraro.config.common.ConfigPersister;
import com.priraro.inject.Contract;

import java.util.List;

/**
 * Registry of configurations and of the services built from them.
 */
@Contract
public interface ConfiguredProviders {

    /**
     * Builds (does not add) a configuration.
     *
     * @param propertiesOrBean a {@link java.util.Properties} or an instance of the bean type
     */
    <T> ProviderConfiguration<T> createProviderConfiguration(String name, String instanceId, Object propertiesOrBean,
                                                             Class<T> configType);

    <T> List<ProviderConfiguration<T>> getConfigurations(Class<T> configType);

    <T> List<ProviderConfiguration<T>> getConfigurations(String name, Class<T> configType);

    /**
     * Adds the configuration, replacing one of the same name and instance id.
     *
     * @param startServices whether to create and register the services configured by its type
     * @return references to the services created
     */
    List<?> addConfiguration(ProviderConfiguration<?> pc, boolean startServices);

    /**
     * @param persist  whether to store the configuration through the persister
     * @param register whether created services are registered in the kernel
     */
    List<?> addConfiguration(ProviderConfiguration<?> pc, boolean startServices, boolean persist, boolean register);

    /**
     * Replaces the values of a configuration and hands them to its live services.
     *
     * @return false when the change was refused and rolled back
     */
    <T> boolean updateConfiguration(ProviderConfiguration<T> current, T newBean, boolean persist);

    /** The service instances created for the configuration. */
    List<ProviderServiceInstance<?>> getConfiguredBy(ProviderConfiguration<?> pc);

    /** The persister of the Environment, or null. */
    ConfigPersister getPersister();
}
