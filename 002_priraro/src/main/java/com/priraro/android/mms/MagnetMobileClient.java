package com.priraro.android.mms;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.priraro.android.mms.exception.MobileRuntimeException;
import com.priraro.android.mms.messenger.PushManager;
import com.priraro.android.mms.utils.logger.Log;
import com.priraro.android.propagator.GeolocationPropagator;
import com.priraro.android.security.AndroidKeychain;
import com.priraro.async.CallManager;
import com.priraro.async.Constraint;
import com.priraro.async.impl.QueueHandler;
import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.SimpleReferenceWriteable;
import com.priraro.common.TimeCheck;
import com.priraro.common.api.Reference;
import com.priraro.common.api.Releaseable;
import com.priraro.config.common.Environment;
import com.priraro.core.ManagedServices;
import com.priraro.core.NanoServices;
import com.priraro.mobile.android.Integration;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The mobile magnet client provides entry point for initializing Magnet Mobile services. Applications have to obtain
 * instance of MagnetMobileClient before attempting to use/ call any other Mobile client services.
 * <p>
 * * Successive calls to the constructor will return a reference to the existing object.
 * <p>
 * 
 * <b>Example Usage:</b>
 * <p>
 * 
 * <blockquote>
 * 
 * <pre>
 *   MagnetMobileClient mobileClient = MagnetMobileClient.getInstance(ApplicationContext);
 * </pre>
 * 
 * </blockquote>
 * 
 */
public class MagnetMobileClient {
    private static final String TAG = MagnetMobileClient.class.getSimpleName();

    private static final String MOBILE_SERVER_PKG = "com.priraro.mobileserver.android";
    private static final String MOBILE_SERVER_PROXY_SERVICE = MOBILE_SERVER_PKG + ".service.IBinderProxyServiceImpl";
    /**
     * Message to Indicate that the microkernel is not started
     */
    static final String MICROKERNEL_IS_NOT_STARTED = "Magnet mobile engine is not started. Make sure to call MobileMagnetClient.getInstance() to initialize";
    /**
     * Message to indicate call manager instance is not available
     */
    public static final String FATAL_ERROR_MISSING_CALL_MANAGER = "No CallManager instance found. Fatal internal system error";
    /**
     * Message to indicate that no constraint instance is available for the specified class.
     */
    public static final String FATAL_ERROR_MISSING_CONSTRAINT_INSTANCE = "No constraint instance found for specified class. Constraint implementation not available";

    private static final String APACHE_HTTP_HEADERS = "org.apache.http.headers";

    /**
     * Filled by Integration.start with this client's own registration. stopKernel releases it and
     * sets it back to null.
     */
    private SimpleReferenceWriteable<Reference<?>> mSelfReg = new SimpleReferenceWriteable<Reference<?>>();

    /**
     * Taken from the global NanoServices once the kernel has started. injectNow does nothing while
     * it is null.
     */
    private NanoServices sNanoServices;
    private Level mLevel;
    private ManagedServices mServices;
    /**
     * One instance per process, created only inside the synchronized static getInstance.
     */
    private static MagnetMobileClient sGlobalInstance = null;
    private final Context mApplicationContext;

    /**
     * Controller access facility. Used internally by convenience manager methods
     */
    public static final Class<? extends AbstractManager> CLASS_CONTROLLER_MANAGER = ControllerManager.class;
    /**
     * Login/Logout and connection access facility.
     */
    public static final Class<? extends AbstractManager> CLASS_LOGIN_MANAGER = LoginManager.class;
    /**
     * Push messaging facility.
     */
    public static final Class<? extends AbstractManager> CLASS_PUSH_MANAGER = PushManager.class;
    // class/manager lookup
    private HashMap<Class, ManagerInterface> mManagers = new HashMap<Class, ManagerInterface>();
    /**
     * Guards initOnce so the keychain is set up once per client.
     */
    private AtomicBoolean mInitDone = new AtomicBoolean(false);

    /**
     * Static initializer for the SDK. This must be called before attempting to use any of the other SDK classes, so it
     * is best to use this call in the {@code onCreate()} method of the application delegate.
     * <p>
     * Successive calls to the constructor will return a reference to the existing object.
     * </p>
     * 
     * @param appContext The Application's {@link Context}.
     */
    public synchronized static MagnetMobileClient getInstance(Context appContext) {
        // Creation and kernel start run under the class lock, so concurrent first calls build one
        // client. Later calls ignore the Context they pass.
        if (sGlobalInstance == null) {
            // Only the application context is stored, never the Context that was passed in.
            sGlobalInstance = new MagnetMobileClient(appContext.getApplicationContext());
            sGlobalInstance.initCoreServices();
        }
        return sGlobalInstance;
    }

    /**
     * Instantiates a new magnet mobile client.
     */
    protected MagnetMobileClient(Context context) {
        mApplicationContext = context.getApplicationContext();
    }

    /**
     * To enable/disable debug logging at runtime. This has to be invoked prior to use of SDK functionality for full
     * reporting SDK logging.
     * 
     * @param debugEnabled boolean
     */
    public void setDebugEnabled(boolean debugEnabled) {
        // Stored under "DEBUG" in the shared Environment, so it affects every user of that
        // environment, not only this client.
        Environment.getInstance().putVal("DEBUG", debugEnabled ? Boolean.TRUE : Boolean.FALSE);
    }

    /**
     * Use class lookup to obtain convenience methods for various activities like logging in, sending push
     * notifications, controller access and more.
     * <p>
     * Typically the following usage scenario applies.
     * <p>
     * <p>
     * 
     * <blockquote>
     * 
     * <pre>
     * <b>LoginManager  loginManager = getMobileClient().getManager(MagnetMobileClient.CLASS_LOGIN_MANAGER, this);</b>
     * ConnectionConfig connConfig = new ConnectionConfig()
     *   .protocol(&quot;https&quot;)
     *   .authority(authority)
     *   .hostName(hostname)
     *   .port(port)
     *   .username(user)
     *   .password(passwordBytes);
     * loginManager.authenticate(connConfig);
     * </pre>
     * 
     * </blockquote>
     * <p>
     * </p>
     * 
     * @param managerClass the class of the convenience manager
     * @param context current context of the operation. Typical runtime scenario is to use the Application context from
     *            the top level activity.
     * @return instance of the manager requested.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T extends ManagerInterface> T getManager(Class<? extends ManagerInterface> managerClass, Context context) {
        if (mServices == null) {
            reset();
        }
        // One instance per manager class, kept for the life of this client. The Context passed on
        // later calls is ignored.
        if (mManagers.containsKey(managerClass)) {
            return (T) mManagers.get(managerClass);

        } else {
            T result;
            try {
                // newInstance needs an accessible no-argument constructor. The built-in managers
                // rely on the implicit one.
                result = (T) managerClass.newInstance();
                // initInstance runs before caching. If it throws, for example LoginManager with no
                // ConnectionService, nothing is cached and the next call tries again.
                result.initInstance(context, this);
                mManagers.put(managerClass, result);
                return result;
            } catch (InstantiationException e) {
                // should never happen
                Log.w(TAG, "unexpected getManager failure. incorrect Magnet library?");
                throw new MobileRuntimeException(e);
            } catch (IllegalAccessException e) {
                Log.w(TAG, "unexpected getManager failure. incorrect Magnet library?");
                throw new MobileRuntimeException(e);
            }

        }
    }

    /**
     * Get the global Magnet call manager. Some apps may need to use this to explicitly pend/unpend specific magnet calls
     * asynchronously.
     * 
     * @return A unique instance of the magnet call manager.
     */
    public CallManager getCallManager() {
        try {
            NanoServices sNanoServices = NanoServices.getGlobalInstance();
            if (sNanoServices != null) {
                // Returns whatever lookupFirst yields. Only a missing kernel or a
                // PlatformRuntimeException from the lookup becomes MobileRuntimeException.
                return sNanoServices.lookupFirst(CallManager.class);
            }
        } catch (PlatformRuntimeException ex) {
            throw new MobileRuntimeException(FATAL_ERROR_MISSING_CALL_MANAGER, ex);
        }
        throw new MobileRuntimeException(FATAL_ERROR_MISSING_CALL_MANAGER);
    }

    /**
     * Obtain a mobile constraint instance.
     *
     * @param constraintClass The class of the mobile constraint implementation to obtain.
     * @return Instance of the requested constraint.
     * @throws com.priraro.android.mms.exception.MobileRuntimeException The constraint implementation is not available.
     */
    @SuppressWarnings("unchecked")
    public <T extends Constraint> T getConstraintInstance(Class<? extends Constraint> constraintClass) {
        NanoServices sNanoServices = NanoServices.getGlobalInstance();
        // Looked up by class name. A null result becomes MobileRuntimeException instead of being
        // returned.
        Constraint result = QueueHandler.loadConstraint(sNanoServices, constraintClass.getName());
        if (null != result) {
            return (T) result;
        }
        throw new MobileRuntimeException(FATAL_ERROR_MISSING_CONSTRAINT_INSTANCE);
    }

    /**
     * Obtain a Context so that we may access the application Resources.
     *
     * @return Context
     */
    public Context getApplicationContext() {
        return mApplicationContext;
    }

    /**
     * Initialize anything that we only want done once.
     */
    private void initOnce() {
        if (!mInitDone.get()) {
            long tod = System.currentTimeMillis();
            AndroidKeychain.initInstance(mApplicationContext);
            // Keychain setup time is recorded in milliseconds under "androidKeyChain".
            TimeCheck.recordElapsed("androidKeyChain", System.currentTimeMillis() - tod);
            mInitDone.set(true);
        }
    }

    private void initCoreServices() {
        initOnce();
        // The kernel must start here because the geolocation lookup below uses the sNanoServices
        // field that startKernel sets.
        startKernel(mApplicationContext, null);
        GeolocationPropagator propg = null;
        try {
            propg = sNanoServices.lookupFirst(GeolocationPropagator.class);
        } catch (Exception ex) {
            // A failed lookup is treated the same as no registered propagator.
            Log.d(TAG, "no geopropagor in service registry. creating it manually");
        }
        if (null == propg) {
            // When none is registered, one is built here, then registered and initialized through
            // the kernel.
            propg = new GeolocationPropagator(new GeolocationPropagator.FactoryGeolocationConfig(mApplicationContext));
            sNanoServices.register(propg);
            sNanoServices.initialize(propg);
        }
    }

    @SuppressWarnings("unchecked")
    private void startKernel(Object object, Bundle bundle) {
        // Integration.init runs on every call. Start runs only while mServices is null, so
        // repeated calls never start a second kernel.
        Integration.init();
        if (mServices == null) {
            mServices = Integration.start(object, mApplicationContext, bundle, mSelfReg, true);
            if (sNanoServices == null) {
                sNanoServices = NanoServices.getGlobalInstance();
            }
            // set http headers logging to the finest level, keeping the previous level for stopKernel()
            Logger logger = Logger.getLogger(APACHE_HTTP_HEADERS);
            // The previous level is kept so stopKernel can restore it.
            mLevel = logger.getLevel();
            logger.setLevel(java.util.logging.Level.FINEST);
        }
    }

    private synchronized void reset() {
    }

    private void deinit() {

    }

    @SuppressWarnings("unchecked")
    private void stopKernel() {
        if (mServices != null) {
            // Restores the level saved in startKernel.
            Logger.getLogger(APACHE_HTTP_HEADERS).setLevel(mLevel);
            if (null != mSelfReg.get()) {
                try {
                    Releaseable releasable = sNanoServices.getRegisteredService(mSelfReg.get());
                    releasable.release();
                } catch (Exception ex) {
                    // Release failures are only logged so the rest of shutdown still runs.
                    Log.w(TAG, "stopKernel exception:" + ex.getMessage());
                }
            }
            mSelfReg.set(null);
            Integration.stop(mServices, mApplicationContext, null);
            mServices = null;
        }
    }

    public boolean isProxyServerEnabled() {
        PackageManager mgr = mApplicationContext.getPackageManager();
        try {
            // Looks up the proxy service by its package and class name.
            ServiceInfo svcInfo = mgr.getServiceInfo(new ComponentName(MOBILE_SERVER_PKG, MOBILE_SERVER_PROXY_SERVICE), 0);
            Log.d(TAG, MOBILE_SERVER_PROXY_SERVICE + " enabled=" + svcInfo.isEnabled());
            return svcInfo != null && svcInfo.isEnabled();
        } catch (PackageManager.NameNotFoundException ex) {
            Log.d(TAG, MOBILE_SERVER_PROXY_SERVICE + " not found");
            // Returns false when the proxy package or service is not installed.
            return false;
        }
    }

    /**
     * Not typically needed. Initializes the given object through the service registry.
     * 
     * @param object to initialize.
     */
    public void injectNow(Object object) {
        // Does nothing until the kernel has started.
        if (sNanoServices != null) {
            sNanoServices.initialize(object);
        }
    }
}
