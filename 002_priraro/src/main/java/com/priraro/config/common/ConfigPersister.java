package com.priraro.config.common;

import com.priraro.config.spi.ProviderConfiguration;
import com.priraro.config.spi.SystemProvider;
import com.priraro.inject.Contract;

import java.io.IOException;
import java.util.List;

/**
 * Storage of configurations.
 */
@Contract
public interface ConfigPersister extends SystemProvider {

    void store(ProviderConfiguration<?> config) throws IOException;

    /** Stores under the given file name instead of "name-instanceId". */
    void store(ProviderConfiguration<?> config, String fileName) throws IOException;

    boolean remove(ProviderConfiguration<?> config) throws IOException;

    /** Removes everything stored under names starting with the prefix. */
    boolean remove(String fileNamePrefix) throws IOException;

    List<ProviderConfiguration<?>> loadAll() throws IOException;
}
