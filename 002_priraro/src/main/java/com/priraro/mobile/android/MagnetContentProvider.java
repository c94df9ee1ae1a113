package com.priraro.mobile.android;

import android.content.ContentProvider;

import com.priraro.common.SimpleReferenceWriteable;
import com.priraro.common.api.Reference;
import com.priraro.core.ManagedServices;
import com.priraro.inject.Dynamic;
import com.priraro.inject.ExternalContracts;

import javax.inject.Singleton;

/**
 * An abstract class that provides for delayed initialization of the
 * {@link ManagedServices} instance.
 * <p/>
 * The abstract methods that correlate with methods that, by Android specification, are invoked when
 * a ContentProvider starts, at which time the {@link ManagedServices} is created and self registered.
 */
@Dynamic
@Singleton
@ExternalContracts(ContentProvider.class)
public abstract class MagnetContentProvider extends ContentProvider {

    private ManagedServices services;
    private SimpleReferenceWriteable<Reference<?>> selfReg = new SimpleReferenceWriteable<Reference<?>>();


    public MagnetContentProvider() {
        Integration.init();
    }

    @Override
    public boolean onCreate() {
        // Services start with the provider's context; returning true reports the provider as
        // successfully loaded.
        services = Integration.start(this, getContext(), null, selfReg, true);

        return true;
    }

    @Override
    public void shutdown() {
        // Services stop before the base shutdown; the reset makes a repeated shutdown skip the
        // stop call.
        if (null != services) {
            Integration.stop(services, getContext(), selfReg);
            services = null;
        }
        super.shutdown();
    }

}
