package com.priraro.mobile.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.priraro.common.SimpleReferenceWriteable;
import com.priraro.common.api.Reference;
import com.priraro.common.api.Releaseable;
import com.priraro.core.ManagedServices;
import com.priraro.core.NanoServices;
import com.priraro.i18n.PlatformLogMessages;
import com.priraro.inject.Dynamic;
import com.priraro.inject.ExternalContracts;
import com.priraro.mobile.android.inject.spi.ViewContainer;

/**
 * Activity base class that starts the Magnet platform, injects itself and
 * registers itself as a service once its content view is set, and stops the
 * platform when it is destroyed.
 */
@Dynamic()
@ExternalContracts(Activity.class)
public class MagnetActivity extends Activity implements ViewContainer {
    /**
     * Logging messages for this element.
     */
    static class LAZY {
        static LogMessages LOG = PlatformLogMessages.get(LogMessages.class);
    }

    /**
     * The thunk that the Activity creates when it starts up.
     */
    private ManagedServices services;
    /**
     * Needed only by the first start, and cleared once the platform is up.
     */
    private transient Bundle savedInstanceState;

    private final SimpleReferenceWriteable<Reference<?>> selfReg = new SimpleReferenceWriteable<Reference<?>>();

    public MagnetActivity() {
        Integration.init();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // The flag is set before super saves the bundle, so a recreated activity resumes instead
        // of bootstrapping again.
        Integration.onSaveInstanceState(savedInstanceState); // turns on the bundle flag so a restart does not bootstrap twice
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Runs on every setContentView call. The platform starts only once and self-registration
     * happens only while selfReg is empty, but initialize runs each time.
     */
    protected synchronized void initializeNow() {
        if (null == services) {
            // initializeAndInject is false, so Integration neither registers nor injects this
            // activity; both happen below.
            services = Integration.start(this, this, savedInstanceState, selfReg, false);
            // the saved instance is only needed for the start above.
            savedInstanceState = null;
        }
        // now that the platform has been started, inject self.
        NanoServices services = NanoServices.getGlobalInstance();
        services.initialize(this);
        if (null == selfReg.get()) {
            // now register self--note that this *has to happen after* the initialization as above.
            Reference<?> ref = services.register(this);
            assert null != ref;
            selfReg.set(ref);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.savedInstanceState = savedInstanceState; // we'll need this later...
        super.onCreate(savedInstanceState);
        // By default this returns false, and initialization waits for setContentView.
        if (shouldInitializeOnCreate()) {
            initializeNow();
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        initializeNow();
    }

    @Override
    public void setContentView(View v) {
        super.setContentView(v);
        initializeNow();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        initializeNow();
    }

    /**
     * Override to initialize the platform in onCreate instead of waiting for
     * setContentView.
     *
     * @return true if initialization should occur onCreate; false otherwise.
     */
    protected boolean shouldInitializeOnCreate() {
        return false;
    }

    /**
     * In unusual circumstances, it makes some sense that we might want to skip
     * the final deregistration of the MagnetActivity from the NanoServices.
     *
     * @return true
     */
    protected boolean shouldDeregisterSelfOnDestroy() {
        return true;
    }

    @Override
    protected void onDestroy() {
        // Releasing here clears selfReg, so stop below finds an empty reference and does not
        // release twice.
        super.onDestroy();
        if (null != services) {
            // unregister the activity.
            if (shouldDeregisterSelfOnDestroy() && null != selfReg.get()) {
                try {
                    NanoServices services = NanoServices.getGlobalInstance();
                    Releaseable releasable = services.getRegisteredService(selfReg.get());
                    releasable.release();
                    selfReg.set(null);
                } catch (Exception e) {
                    LAZY.LOG.swallowing(e);
                }
            }

            // With deregistration disabled, stop gets null and leaves self-registration alone.
            Integration.stop(services, this, shouldDeregisterSelfOnDestroy() ? selfReg : null);
            services = null;
            savedInstanceState = null;
        }
    }
}
