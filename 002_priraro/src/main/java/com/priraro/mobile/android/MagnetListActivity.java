package com.priraro.mobile.android;

import android.app.Activity;
import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.priraro.common.SimpleReferenceWriteable;
import com.priraro.common.api.Reference;
import com.priraro.common.api.Releaseable;
import com.priraro.core.ManagedServices;
import com.priraro.core.NanoServices;
import com.priraro.inject.Dynamic;
import com.priraro.inject.ExternalContracts;
import com.priraro.mobile.android.inject.spi.ViewContainer;

import javax.inject.Singleton;

/**
 * A ListActivity that starts managed services lazily: on the first setContentView, or in onCreate
 * when shouldInitializeOnCreate returns true. It registers itself once.
 */
@Dynamic
@Singleton
@ExternalContracts({Activity.class, ListActivity.class})
public class MagnetListActivity extends ListActivity implements ViewContainer {
    private ManagedServices services;
    // Holds the onCreate bundle only until initialization passes it to Integration.start, then it
    // is dropped.
    private transient Bundle savedInstanceState;
    private SimpleReferenceWriteable<Reference<?>> selfReg = new SimpleReferenceWriteable<Reference<?>>();

    public MagnetListActivity() {
        Integration.init();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Integration state is written to the bundle before the base class saves its own.
        Integration.onSaveInstanceState(bundle);
        super.onSaveInstanceState(bundle);
    }

    // May run on every setContentView. The null checks make start and register happen once. Global
    // initialization runs on each call.
    protected void initializeNow() {
        if (null == services) {
            services = Integration.start(this, this, this.savedInstanceState, selfReg, false);
            this.savedInstanceState = null;
        }

        // Ensure we're eagerly initialized
        NanoServices.getGlobalInstance().initialize(this);

        // Register ourselves once, keeping the reference for release on destroy.
        if (null == selfReg.get()) {
            // Relies on services having been started just above.
            Reference<?> ref = services.register(this);
            assert null != ref;
            selfReg.set(ref);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Save this instance state so that it is available after initialization...
        this.savedInstanceState = savedInstanceState;
        super.onCreate(savedInstanceState);

        // With the default false, services start on the first setContentView. A subclass that
        // keeps the default and never sets content never starts them.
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
    public void setContentView(View view) {
        super.setContentView(view);
        initializeNow();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        initializeNow();
    }

    /**
     * Override to indicate if you want to initialize the Magnet services inside onCreate() or not.
     *
     * @return true to initialize in onCreate, false to initialize inside setContentView().
     */
    protected boolean shouldInitializeOnCreate() {
        return false;
    }

    /**
     * Allows child classes to control whether they selves are deregistered when the instance is
     * destroyed
     *
     * @return A value of true indicates that the {@link MagnetListActivity} instance will be removed
     * from the Registration service prior to being destroyed.
     */
    protected boolean shouldDeregisterSelfOnDestroy() {
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // If initialization never ran, nothing is released or stopped.
        if (null != services) {
            // Release our own registration here before stopping, so that Integration.stop
            // does not release it again.
            if (shouldDeregisterSelfOnDestroy() && null != selfReg.get()) {
                try {
                    NanoServices ns = NanoServices.getGlobalInstance();
                    Releaseable r = ns.getRegisteredService(selfReg.get());
                    r.release();
                    //Reset selfReg Reference as we are decrementing explicitly above
                    selfReg.set(null);
                } catch (Exception ex) {
                    // A failed release is logged and ignored so stop still runs. selfReg then
                    // keeps its reference and is handed to stop when deregistration is enabled.
                    MagnetActivity.LAZY.LOG.swallowing(ex);
                }
            }
            // After a successful release selfReg is already empty, so stop has nothing of ours
            // left to release.
            Integration.stop(this.services, this,
                    shouldDeregisterSelfOnDestroy() ? selfReg : null);
            this.services = null;
            savedInstanceState = null;
        }
    }
}
