/*
 * Wires a tab activity into the managed service runtime. It starts services through Integration,
 * registers itself with them, and undoes both when it is destroyed. By default, startup waits
 * until the first setContentView call, unless a subclass returns true from
 * shouldInitializeOnCreate. The saved-state bundle from onCreate is held only until services
 * start. selfReg holds the registration reference that initializeNow and onDestroy share.
 */
package com.priraro.mobile.android;

import android.app.Activity;
import android.app.TabActivity;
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

@Dynamic
@Singleton
@ExternalContracts( {Activity.class,TabActivity.class} )
public class MagnetTabActivity
        extends TabActivity
        implements ViewContainer
{
    private ManagedServices services;
    // Kept from onCreate so the deferred initializeNow can hand it to Integration.start, then
    // cleared once used.
    private transient Bundle savedInstanceState;
    // Holds this activity's registration reference; while it is empty the activity is not
    // registered, which stops initializeNow from registering twice.
    private SimpleReferenceWriteable<Reference<?>> selfReg = new SimpleReferenceWriteable<Reference<?>>();

    public MagnetTabActivity() {
        Integration.init();
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        this.savedInstanceState = savedInstanceState;
        super.onCreate( savedInstanceState );
        if ( shouldInitializeOnCreate() ) {
            initializeNow();
        }
    }
    
    @Override
    protected void onSaveInstanceState( Bundle outState )
    {
        Integration.onSaveInstanceState( outState );
        super.onSaveInstanceState( outState );
    }

    // May run many times. Services start and self-registration happen only on the first call, but
    // the global NanoServices is initialized with this activity on every call.
    protected void initializeNow() {
        if (null == services) {
            services = Integration.start( this, this, savedInstanceState, selfReg, false );
            savedInstanceState = null;
        }
        final NanoServices nanoServices = NanoServices.getGlobalInstance();
        nanoServices.initialize( this );
        if ( null == selfReg.get() ) {
            Reference<?> ref = services.register( this );
            assert null != ref;
            selfReg.set( ref );
        }
    }

    @Override
    public void setContentView(int layoutResID)
    {
        super.setContentView(layoutResID);
        // Each setContentView overload calls initializeNow only after the superclass has set the
        // view.
        initializeNow();
    }

    @Override
    public void setContentView(View v)
    {
        super.setContentView(v);
        initializeNow();
    }

    @Override
    public void setContentView(View v, ViewGroup.LayoutParams params)
    {
        super.setContentView(v, params);
        initializeNow();
    }

    protected boolean shouldInitializeOnCreate() {
        return false;
    }

    protected boolean shouldDeregisterSelfOnDestroy() {
        return true;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // services stays null if initializeNow never ran, so there is then nothing to release or
        // stop.
        if ( null != services ) {
            if ( shouldDeregisterSelfOnDestroy() && null != selfReg.get() ) {
                try {
                    final NanoServices nServices = NanoServices.getGlobalInstance();
                    final Releaseable svc = nServices.getRegisteredService( (Reference<Object>) selfReg.get() );
                    svc.release();
                    selfReg.set( null );
                } catch ( Exception ignore ) {
                    MagnetActivity.LAZY.LOG.swallowing( ignore );
                }
            }
            // The registration reference is passed only when self-deregistration is enabled;
            // otherwise null is passed.
            Integration.stop( this.services, this, shouldDeregisterSelfOnDestroy() ? selfReg : null );
            this.services = null;
            savedInstanceState = null;
        }
    }

}
