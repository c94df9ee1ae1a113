/*
 * Exposes the async manager's timeout preferences over a ProviderConfiguration and lets them be
 * changed and saved. The constructor copies the configured bean's two values into a mutable
 * DefaultConfigBean, and the setters convert their input to seconds and change only that copy.
 * commit then builds a new ProviderConfiguration from the copy and stores it through the injected
 * providers' persister. Edits take effect for storage only after commit, and commit needs
 * injection to have filled cfgProviders.
 */
package com.priraro.async.impl;

import com.priraro.async.spi.AsyncManagerConfigPreferences;
import com.priraro.common.PlatformRuntimeException;
import com.priraro.config.api.ConfiguredBy;
import com.priraro.config.spi.ConfiguredProviders;
import com.priraro.config.spi.ProviderConfiguration;
import com.priraro.spi.PlatformProvider;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

@ConfiguredBy(value = AsyncManagerConfigPreferencesConfigBean.class,
defaultConfig=AsyncManagerConfigPreferencesImpl.DefaultConfigBean.class)
public class AsyncManagerConfigPreferencesImpl implements AsyncManagerConfigPreferences,
PlatformProvider {

    /**
     * Filled by injection after construction, so it is null inside the constructor; only commit
     * uses it.
     */
    @Inject
    private ConfiguredProviders cfgProviders;

    /**
     * Not final because commit replaces it with the freshly created configuration.
     */
    private ProviderConfiguration<AsyncManagerConfigPreferencesConfigBean> cfgPc;
    private final DefaultConfigBean cfg;

    public AsyncManagerConfigPreferencesImpl(ProviderConfiguration<AsyncManagerConfigPreferencesConfigBean> cfgPc) {
        this.cfgPc = cfgPc;
        // Copies the values so that setters change this copy and not the bean held by cfgPc.
        this.cfg = new DefaultConfigBean(cfgPc.getConfigBean());
    }

    @Override
    public String getQueueName() {
        String id = this.cfgPc.getConfiguration().getInstanceId();
        // A configuration without an instance id gets the fixed name "no-queue".
        return null == id ? "no-queue" : id;
    }

    public ProviderConfiguration<AsyncManagerConfigPreferencesConfigBean> getConfig() {
        return cfgPc;
    }

    @Override
    public void setDefaultRequestTimeout(Long requestTimeout, TimeUnit unit) {
        if (null == requestTimeout) {
            cfg.setDefaultRequestTimeoutInSecs(null);
        } else {
            // setDefaultRequestTimeout(2, TimeUnit.MINUTES) stores 120; convert truncates, so 1500
            // ms stores 1 and 999 ms stores 0.
            cfg.setDefaultRequestTimeoutInSecs(TimeUnit.SECONDS.convert(requestTimeout, unit));
        }
    }

    @Override
    public Long getDefaultRequestTimeoutInSecs() {
        return cfg.getDefaultRequestTimeoutInSecs();
    }

    @Override
    public void setDefaultResultTimeout(Long resultTimeout, TimeUnit unit) {
        if (null == resultTimeout) {
            cfg.setDefaultResultTimeoutInSecs(null);
        } else {
            cfg.setDefaultResultTimeoutInSecs(TimeUnit.SECONDS.convert(resultTimeout, unit));
        }
    }

    @Override
    public Long getDefaultResultTimeoutInSecs() {
        return cfg.getDefaultResultTimeoutInSecs();
    }

    @Override
    public void commit() {
        String name = cfgPc.getConfiguration().getName();
        String instanceId = cfgPc.getConfiguration().getInstanceId();
        // Name and instance id are read from the old configuration before it is replaced, so the
        // stored copy keeps the same identity.
        cfgPc = cfgProviders.createProviderConfiguration(name, instanceId, cfg,
                AsyncManagerConfigPreferencesConfigBean.class);
        try {
            cfgProviders.getPersister().store(cfgPc);
        } catch (IOException ioe) {
            // The IOException is wrapped unchecked, and cfgPc has already been replaced even when
            // storing fails.
            throw new PlatformRuntimeException(ioe);
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String getVersion() {
        return "2.2.1";
    }

    static public class DefaultConfigBean
    implements AsyncManagerConfigPreferencesConfigBean {

        private Long requestTimeout;
        private Long resultTimeout;

        public DefaultConfigBean() {
            // Parses the string defaults into 30 and 2592000 seconds; the null checks pass null
            // through instead of calling Long.valueOf on it.
            this((null == DEFAULT_REQUEST_TIMEOUT_SECS ? null : Long.valueOf(DEFAULT_REQUEST_TIMEOUT_SECS)),
                    (null == DEFAULT_RESULT_TIMEOUT_SECS ? null : Long.valueOf(DEFAULT_RESULT_TIMEOUT_SECS)));
        }
        public DefaultConfigBean(Long requestTimeout, Long resultTimeout) {
            this.requestTimeout = requestTimeout;
            this.resultTimeout = resultTimeout;
        }

        public DefaultConfigBean(AsyncManagerConfigPreferencesConfigBean cfg) {
            // Null values from an unset optional getter are kept as null.
            this(cfg.getDefaultRequestTimeoutInSecs(), cfg.getDefaultResultTimeoutInSecs());
        }

        @Override
        public Long getDefaultRequestTimeoutInSecs() {
            return requestTimeout;
        }
        public void setDefaultRequestTimeoutInSecs(Long t) {
            requestTimeout = t;
        }

        @Override
        public Long getDefaultResultTimeoutInSecs() {
            return resultTimeout;
        }

        public void setDefaultResultTimeoutInSecs(Long t) {
            resultTimeout = t;
        }
    }

}
