package com.priraro.mobile.android;

import android.app.IntentService;

import com.priraro.common.SimpleReferenceWriteable;
import com.priraro.common.api.Reference;
import com.priraro.core.ManagedServices;

/**
 * The abstract class that provides for delayed initialization of the {@link ManagedServices}
 * instance.
 * <p/>
 * The abstract methods that correlate with methods that, by Android specification, are invoked when
 * an IntentService starts, at which time the {@link ManagedServices} is created and self
 * registered.
 */
public abstract class MagnetIntentService extends IntentService {

    private ManagedServices services;
    private SimpleReferenceWriteable<Reference<?>> selfReg = new SimpleReferenceWriteable<Reference<?>>();

    public MagnetIntentService(String name) {
        super(name);
        Integration.init();
    }

    @Override
    public void onCreate() {
        // Start the managed services now.
        services = Integration.start(this, this, null, selfReg, true);

        // Services are started before the base IntentService setup runs.
        super.onCreate();
    }

    /**
     * Allows child classes to control whether they selves are deregistered when the instance is
     * destroyed
     *
     * @return A value of true indicates that the {@link MagnetIntentService} instance will be
     * removed from the Registration service prior to being destroyed.
     */
    protected boolean shouldDeregisterSelfOnDestroy() {
        return true;
    }

    @Override
    public void onDestroy() {
        // Unlike startup, the base class tears down first and services are stopped afterwards.
        super.onDestroy();
        if (null != services) {
            // When a subclass opts out, null is passed instead of selfReg, so this instance's
            // registration is left in place.
            Integration.stop(services, this,
                    shouldDeregisterSelfOnDestroy() ? selfReg : null);
            services = null;
        }
    }
}
