package com.priraro.mobile.android.bootstrap;

import com.priraro.app.config.impl.DefaultAppConfigService;
import com.priraro.inject.AvailabilityConstraint;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 *
 * Application configuration service with the default configuration, available only
 * when running in an Android runtime environment.
 *
 */
@Singleton
@AvailabilityConstraint(AndroidRuntimeEnvValidation.class)
public class AndroidAppConfigService extends DefaultAppConfigService {
    /**
     * Created by injection with no arguments, and always starts from a new DefaultConfigBean.
     */
    @Inject
    public AndroidAppConfigService() {
        super(new DefaultConfigBean());
    }
}
