/*
 * Ties the Android application lifecycle to managed services. The constructor runs
 * Integration.init, and onCreate starts the services with this object as both owner and context.
 * When MEASURE_START_TM is set, onCreate also logs how many milliseconds the start took.
 * onTerminate stops the services using the same self-registration holder that onCreate passed in.
 */
package com.priraro.mobile.android;

import android.app.Application;

import com.priraro.common.SimpleReferenceWriteable;
import com.priraro.common.api.Reference;
import com.priraro.core.ManagedServices;
import com.priraro.inject.Dynamic;
import com.priraro.inject.ExternalContracts;
import com.priraro.sysprop.SysProp;

/**
 * The MagnetApplication can be used instead of the default Application Android class.
 */
@Dynamic
@ExternalContracts(Application.class)
public class MagnetApplication extends Application {
    /**
     * Method tracing switch.
     */
    public static final boolean METHOD_TRACE = false;

    /**
     * Enables logging of the kernel startup time.
     */
    public static final boolean MEASURE_START_TM = SysProp.isSet("logStartTimes", !METHOD_TRACE);

    private ManagedServices services;
    // Track the time to startup.
    private long startTime;
    private SimpleReferenceWriteable<Reference<?>> selfReg = new SimpleReferenceWriteable<Reference<?>>();


    public MagnetApplication() {
        Integration.init();
    }

    @Override
    public void onCreate() {
        if (MEASURE_START_TM) {
            startTime = System.currentTimeMillis();
        }
        // Services are started before super.onCreate, and selfReg is the same holder that
        // onTerminate later hands to Integration.stop.
        services = Integration.start(this, this, null, selfReg, true);
        if (MEASURE_START_TM) {
            long endTime = System.currentTimeMillis();
            Log.d(getClass().getSimpleName(),
                    "Kernel startup took: " + (endTime - startTime) + " ms");
        }
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        // The null check and reset make a repeated onTerminate, or one without a prior onCreate,
        // skip stopping.
        if (null != services) {
            Integration.stop(services, this, selfReg);
            services = null;
        }
        super.onTerminate();
    }
}
