package com.priraro.mobile.android;

import android.app.Service;

import com.priraro.common.SimpleReferenceWriteable;
import com.priraro.common.api.Reference;
import com.priraro.common.api.Releaseable;
import com.priraro.core.ManagedServices;
import com.priraro.core.NanoServices;
import com.priraro.inject.Dynamic;
import com.priraro.inject.ExternalContracts;

/**
 * Service base class that starts the platform with injection enabled in onCreate and stops it in
 * onDestroy.
 */
@Dynamic
@ExternalContracts(Service.class)
public abstract class MagnetAndroidService extends Service {
    /**
     * The NanoServices we managed (and started)
     */
    private ManagedServices services;

    /**
     * Registered reference to self for shutting down.
     */
    private SimpleReferenceWriteable<Reference<?>> selfReg = new SimpleReferenceWriteable<Reference<?>>();

    public MagnetAndroidService() {
        Integration.init();
    }

    /**
     * Starts the platform and registers this service with it.
     */
    @Override
    public void onCreate() {
        assert null == services;
        // The bundle is null, so this always bootstraps or starts rather than resuming. With
        // initializeAndInject true, Integration registers and injects this service when selfReg is
        // empty.
        services = Integration.start(this, this, null, selfReg, true);
        // Covers a start where Integration did not fill selfReg; registration still follows
        // injection.
        if(null == selfReg.get()) {
            // now register self--note that this *has to happen after* the initialization as above.
            Reference<?> ref = services.register(this);
            assert null != ref;
            selfReg.set(ref);
        }
        // super.onCreate runs only after the platform is up and this service is registered.
        super.onCreate();
    }

    protected boolean shouldDeregisterSelfOnDestroy() {
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != services) {
            // unregister the service.
            if (null != selfReg.get()) {
                try {
                    NanoServices services = NanoServices.getGlobalInstance();
                    Releaseable releasable = services.getRegisteredService(selfReg.get());
                    releasable.release();
                    selfReg.set(null);
                } catch (Exception e) {
                    // log what happened and go on.
                    MagnetActivity.LAZY.LOG.swallowing(e);
                }
            }

            Integration.stop(services, this, shouldDeregisterSelfOnDestroy() ? selfReg : null);
            services = null;
        }
    }
}
