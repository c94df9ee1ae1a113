package com.priraro.mobile.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;

import com.priraro.common.SimpleReferenceWriteable;
import com.priraro.common.TimeCheck;
import com.priraro.common.api.Reference;
import com.priraro.common.api.Releaseable;
import com.priraro.config.common.ConfigPersister;
import com.priraro.config.common.Environment;
import com.priraro.config.common.ProviderHelper;
import com.priraro.config.spi.SystemConfiguration;
import com.priraro.core.ManagedServices;
import com.priraro.core.NanoServices;
import com.priraro.core.api.ServicesWriteable;
import com.priraro.i18n.MessageInvoker;
import com.priraro.i18n.PlatformLogMessages;
import com.priraro.io.spi.FileSystemExt;
import com.priraro.mobile.android.bootstrap.AndroidBasedSecurityProvider;
import com.priraro.mobile.android.bootstrap.AndroidBasedSystemConfiguration;
import com.priraro.mobile.android.bootstrap.AndroidServiceFinder;
import com.priraro.mobile.android.bootstrap.SharedPreferencesBasedConfigPersister;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Handler;

/**
 * Static bootstrap shared by activities and services. start brings the platform up or resumes it
 * and registers common services. stop releases the host and stops the platform, unless the host is
 * an activity that is not finishing.
 */
public class Integration {
    public static final String SHARED_PREFERENCE_APP_TAG = "magnet.app";
    private static final String _MAGNET_STARTED = "_magnet_started";
    private static volatile boolean inited;
    /**
     * Once true, start does not repeat the Activity registration for later hosts in this process.
     */
    private static volatile boolean initedActivityBased;

    public static synchronized void init() {
        if (!inited) {
            inited = true;
        }

    }

    /**
     * Utility method to help ensure we don't run the bootstrap process twice
     * after a configuration change.
     *
     * @param bundle bundle from android if configuration change occurred.
     */
    public static synchronized void onSaveInstanceState(Bundle bundle) {
        // A null bundle is ignored. The flag only matters in the bundle Android passes back when
        // the host is recreated.
        if (null != bundle) {
            bundle.putBoolean(_MAGNET_STARTED, true);
        }
    }

    /**
     * @param service object to register
     * @return the service thunk.
     */
    public static synchronized ManagedServices start(final Object service, final Context ctx, Bundle bundle, final SimpleReferenceWriteable<Reference<?>> selfRegistrationRef, final boolean initializeAndInject) {
        // Shared by the second runnable and the final register call. Its getAndSet in register
        // lets only the first caller register and inject.
        final AtomicBoolean init = new AtomicBoolean(); // state indicating the service got initialized

        // Check for the start flag in the bundle
        if (null != bundle) {
            // A true flag means the host is being recreated after a configuration change, so the
            // platform is resumed instead of bootstrapped again.
            boolean ranAlready = bundle.getBoolean(_MAGNET_STARTED, false);
            if (ranAlready) {
                // we're /already/ fully initialized from an environment standpoint.
                // In this case, Android has been reinitialized, and we have an opportunity
                // to reinject the services.
                ManagedServices oms = ManagedServices.resume();
                assert null != oms;
                NanoServices services = NanoServices.getGlobalInstance();
                // This path returns right away, so register never runs here and injection happens
                // only when initializeAndInject is true.
                if (initializeAndInject) {
                    services.initialize(service); // <-- inject self and dependencies.
                    init.set(true);
                }
                return oms;
            }
        }


        // The first runnable prepares the environment: service finder, system configuration,
        // persister and published Context. The second registers common and host services once that
        // is done.
        final ManagedServices oms = ManagedServices.start(new Runnable() {
            @Override
            public void run() {
                // Every step below reads from the Context, so a missing one stops the bootstrap
                // immediately.
                if (null == ctx) {
                    throw new IllegalStateException();
                }
                init();

                Environment env = Environment.getInstance();

                // set up the service finder.
                AssetManager manager = ctx.getResources().getAssets();
                AndroidServiceFinder asf = new AndroidServiceFinder();
                asf.maybeAddJavaStrategy();
                if (!asf.isValidConfiguration()) {
                    throw new RuntimeException("Failed to establish android service finder");
                }
                try {
                    // If a finder is already set, the IllegalStateException is ignored and the
                    // existing finder stays in place.
                    env.setServiceFinder(asf);
                } catch (IllegalStateException shouldNotHappen) {
                }

                // set up the system config
                AndroidBasedSystemConfiguration sysCfg = new AndroidBasedSystemConfiguration(ctx);
                env.setSystemProvider(SystemConfiguration.class, sysCfg);

                // set up the config persister.
                SharedPreferences sharedPreferences = getSharedPreferences(ctx);
                // The same persister instance backs both the ConfigPersister and FileSystemExt
                // providers below.
                SharedPreferencesBasedConfigPersister sysCfgPersister = new SharedPreferencesBasedConfigPersister(sharedPreferences, manager, null);
                env.setSystemProvider(ConfigPersister.class, sysCfgPersister);
                env.setSystemProvider(FileSystemExt.class, sysCfgPersister);

                // publish the context ...
                env.putVal(Context.class.getName(), ctx);

                // register the SystemConfig instance as a service, published /as/ SystemConfiguration.
                NanoServices services = NanoServices.getGlobalInstance();

                Reference<?> ref = services.register(sysCfg, Collections.singleton(SystemConfiguration.class.getName()), true);
                assert null != ref;

                // assign the app context.
                ref = services.lookup(AndroidBasedSecurityProvider.class, null, false); // either we get nothing back, or the one instance.
                // The security provider is optional. It gets the Context only when one is
                // registered and its reference resolves to an instance.
                if (null != ref) {
                    AndroidBasedSecurityProvider securityProvider = (AndroidBasedSecurityProvider) ref.get();
                    if (null != securityProvider) {
                        securityProvider.init(ctx);
                    }
                }


                // now do the same thing for the config persister.
                ref = services.register(sysCfgPersister, Collections.singleton(ConfigPersister.class.getName()), true);
                assert null != ref;

                // now see if there's a Handler that we need to register.
                maybeSetLogHandlers(services);

                final LogMessages log = PlatformLogMessages.get(LogMessages.class);
                log.startingPlatform();
            }
        }, new Runnable() {
            @Override
            public void run() {
                registerCommonServices(ctx);

                if (Activity.class.isInstance(ctx)) {
                    Activity activity = Activity.class.cast(ctx);
                    registerActivityBasedCommonServices(activity);
                    initedActivityBased = true;
                }

                // once init is complete,
                register(service, init, selfRegistrationRef, initializeAndInject);
            }
        });


        assert null != oms;

        // one last check for activity-based services since we're starting.
        if (!initedActivityBased) {
            if (Activity.class.isInstance(ctx)) {
                Activity activity = Activity.class.cast(ctx);
                registerActivityBasedCommonServices(activity);
                initedActivityBased = true;
            }
        }
        // Also called from the second runnable. The shared init flag lets whichever call comes
        // first be the only one that registers and injects.
        register(service, init, selfRegistrationRef, initializeAndInject);

        return oms;
    }

    /**
     * Where we look up the log Handlers/wires them to the MessageInvoker
     *
     * @param services services
     */
    protected static void maybeSetLogHandlers(ServicesWriteable services) {
        // now see if there's a Handler that we need to register.
        List<Reference<Handler>> handlers = services.lookup(Handler.class);
        // A null or empty lookup adds nothing, and references resolving to null are skipped.
        if (null != handlers && !handlers.isEmpty()) {
            for (Reference<Handler> ref : handlers) {
                Handler handler = ref.get();
                if (null != handler) {
                    MessageInvoker.addGlobalHandler(handler);
                }
            }
        }
    }


    protected static void register(Object service, AtomicBoolean init, SimpleReferenceWriteable<Reference<?>> selfRegistrationRef, boolean initializeAndInject) {
        // register self and inject it, unless that already happened.
        if (initializeAndInject) {
            // getAndSet marks init true even when the caller already holds a registration, so
            // later calls in this start do nothing either way.
            if (!init.getAndSet(true) && (null == selfRegistrationRef || null == selfRegistrationRef.get())) {
                NanoServices services = NanoServices.getGlobalInstance();
                // Registered first and injected second, the reverse of the order in
                // MagnetActivity.initializeNow.
                Reference<?> ref = services.register(service, null, true);
                assert null != ref;
                if (null != selfRegistrationRef) {
                    selfRegistrationRef.set(ref);
                }
                services.initialize(service);
            }
        }
    }

    /**
     * Register common services like the current Context.
     *
     * @param ctx the context of the application for which this Integration has been started.
     */
    protected static void registerCommonServices(Context ctx) {
        long st = System.currentTimeMillis();
        NanoServices services = NanoServices.getGlobalInstance();

        // now register the Context so that the entire context is available for the application.
        HashSet<String> contracts = new HashSet<String>();
        // The Context is published under Context, and also under Activity when it is one.
        contracts.add(Context.class.getName());
        if (Activity.class.isInstance(ctx)) {
            contracts.add(Activity.class.getName());
        }
        Reference<?> ref = services.register(ctx, null, null, contracts, null, true, null, false, false);
        assert null != ref;

        // Register the common SharedPreferences here...
        Object target = getSharedPreferences(ctx);
        ref = services.register(target, SHARED_PREFERENCE_APP_TAG, null, Collections.singleton(SharedPreferences.class.getName()), null, true, null, false, false);
        assert null != ref;

        // apply any OnSharedPreferenceChangeListener(s) that may be registered.
        hookUp(getSharedPreferences(ctx));

        TimeCheck.recordElapsed("Integration.start.registerCommonServices", System.currentTimeMillis() - st);
    }

    protected static void hookUp(SharedPreferences sharedPreferences) {
        List<Reference<SharedPreferences.OnSharedPreferenceChangeListener>> listeners;
        NanoServices services = NanoServices.getGlobalInstance();
        listeners = services.lookup(SharedPreferences.OnSharedPreferenceChangeListener.class);
        // Only listeners registered at this moment are attached; ones registered later are not
        // picked up here.
        for (Reference<SharedPreferences.OnSharedPreferenceChangeListener> listenerRef : listeners) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(listenerRef.get());
        }
    }

    /**
     * Where we define the common SharedPreferences for the application.
     *
     * @param ctx the Context for the application that was registered by/in the Integration.
     *
     * @return the shared preferences for the application.
     */
    protected static SharedPreferences getSharedPreferences(Context ctx) {
        // Mode 0 is Context.MODE_PRIVATE. Every caller shares the one file named by
        // SHARED_PREFERENCE_APP_TAG.
        return ctx.getSharedPreferences(SHARED_PREFERENCE_APP_TAG, 0);
    }

    /**
     * Registers everything that would be common to any Activity that has been bootstrapped.
     *
     * @param ctx the host Activity
     */
    protected static void registerActivityBasedCommonServices(Activity ctx) {
        long st = System.currentTimeMillis();
        // Register the Activity for injection purposes
        NanoServices services = NanoServices.getGlobalInstance();
        Reference<?> prevActivity = services.lookup(Activity.class, null, false);
        // An existing registration that is still active is kept. A new Activity registers only
        // when none exists or the previous one is inactive.
        if ((null == prevActivity) || !(services.getServiceInfo(prevActivity).isActive())) {
            // register the Activity contract so that we can look it up by type,
            // unless an active one is already registered.
            Reference<?> ref = services.register(ctx, null, null, Collections.singleton(Activity.class.getName()), null, true, null, true, false);
            assert null != ref;
            // When a previous registration exists, registering again is expected to hand back that
            // same reference.
            assert (null == prevActivity) || (prevActivity == ref);
        }

        TimeCheck.recordElapsed("Integration.start.registerActivityBasedCommonServices", System.currentTimeMillis() - st);
    }


    /**
     * If the host is an Activity that is not finishing, we will not tear down
     * and will allow the activity to "lie-dormant" while the configuration change
     * is complete.
     *
     * @param oms                      the currently running managed services thunk.
     * @param ctx                      the host context
     * @param selfRegistrationRef a reference to a SimpleReferenceWriteable of the service registered for the host.
     */
    public static void stop(ManagedServices oms, Context ctx, SimpleReferenceWriteable<Reference<?>> selfRegistrationRef) {
        long st = System.currentTimeMillis();
        try {
            final LogMessages log = PlatformLogMessages.get(LogMessages.class);

            // Check to see if it's an activity...
            if (Activity.class.isInstance(ctx)) {
                Activity activity = Activity.class.cast(ctx);
                // A non-finishing activity is being recreated, so the platform is left running for
                // its next instance.
                if (!activity.isFinishing()) {
                    // This is an orientation change. Do nothing.
                    log.notStopping();
                    return;
                }
            }

            // Release self, since the host is going away.
            if (null != selfRegistrationRef) {
                // Clearing the reference after release keeps a second stop from releasing it
                // again.
                if (null != selfRegistrationRef.get()) {
                    NanoServices services = NanoServices.getGlobalInstance();
                    Releaseable rel = services.getRegisteredService(selfRegistrationRef.get());
                    assert null != rel;
                    rel.release();
                    selfRegistrationRef.set(null);
                }
            }


            // ProviderHelper is reset only after the services have stopped.
            oms.stop(new Runnable() { // invoked once the services have been stopped
                @Override
                public void run() {
                    log.stoppingPlatform();
                    final ProviderHelper ph = ProviderHelper.getInstance();
                    ph.reset();
                }
            });
        } finally {
            // Recorded on every exit, including the early return for a configuration change.
            TimeCheck.recordElapsed("Integration.stop", System.currentTimeMillis() - st);
        }
    }

}
