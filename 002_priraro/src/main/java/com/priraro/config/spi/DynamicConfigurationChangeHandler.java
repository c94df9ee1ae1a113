package com.priraro.config.spi;

import com.priraro.common.MVMap;
import com.priraro.common.PlatformException;

import java.util.Set;

/**
 * A live service that can adopt a new configuration in two phases.
 */
public interface DynamicConfigurationChangeHandler<T> {

    /** Gets ready for the new configuration; a failure aborts the change. */
    void prepare(ProviderConfiguration<T> proposedNewConfig, MVMap<ProviderConfiguration<?>, Object> map,
                 Set<Object> closed) throws PlatformException;

    /** Adopts the new configuration. */
    void commit(ProviderConfiguration<T> proposedNewConfig, MVMap<ProviderConfiguration<?>, Object> map,
                Set<Object> closed) throws PlatformException;

    /** Undoes prepare after an aborted change. */
    void rollback(ProviderConfiguration<T> proposedNewConfig, MVMap<ProviderConfiguration<?>, Object> map,
                  Set<Object> closed) throws PlatformException;
}
