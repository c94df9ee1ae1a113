package com.priraro.config.spi;

import com.priraro.common.SimpleReferenceWriteable;
import com.priraro.inject.Contract;

/**
 * Applied, in rank order, when configurations are loaded or stored. It may replace the runtime
 * configuration (what services see) and the persisted one (what is stored), and set the flag to
 * ask for a write.
 */
@Contract
public interface ConfigurationInterceptor {

    void intercept(SimpleReferenceWriteable<ProviderConfiguration<?>> runtimePcRef,
                   SimpleReferenceWriteable<ProviderConfiguration<?>> persistPcRef,
                   SimpleReferenceWriteable<Boolean> persistCfgRef, Chain chain);

    /**
     * The rest of the interceptors.
     */
    interface Chain {

        void proceed(SimpleReferenceWriteable<ProviderConfiguration<?>> runtimePcRef,
                     SimpleReferenceWriteable<ProviderConfiguration<?>> persistPcRef,
                     SimpleReferenceWriteable<Boolean> persistCfgRef, Chain chain);
    }
}
