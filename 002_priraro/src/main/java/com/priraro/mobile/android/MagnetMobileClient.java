package com.priraro.mobile.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.priraro.android.security.AndroidKeychain;
import com.priraro.async.AsyncController;
import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.SimpleReferenceWriteable;
import com.priraro.common.TimeCheck;
import com.priraro.common.api.Reference;
import com.priraro.common.api.Releaseable;
import com.priraro.config.common.Environment;
import com.priraro.connection.ConnectionService;
import com.priraro.connection.ConnectionServiceListener;
import com.priraro.controller.spi.Controller;
import com.priraro.core.ManagedServices;
import com.priraro.core.NanoServices;
import com.priraro.core.api.ServiceInfo;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is the entry point for an Android Mobile Client to talk
 * to the Server.
 */
public class MagnetMobileClient
{
    private final static String TAG = "MagnetMobileClient";
    private final static String MOBILE_SERVER_PKG = "com.priraro.mobileserver.android";
    private final static String MOBILE_SERVER_PROXY_SERVICE = "com.priraro.mobileserver.android.service.IBinderProxyServiceImpl";

    private final static String MICROKERNEL_IS_NOT_STARTED = "Magnet kernel is not started; forgot to call MagnetMobileClient.startKernel()?";
    private final static String CONTROLLER_SERVICE_NOT_FOUND = "Failed to get instance of controller service";
    private final static String APACHE_HTTP_HEADERS = "org.apache.http.headers";
    /**
     * Each call builds a new client, and the cached services and preferences are instance fields,
     * so they are not shared between clients.
     */
    public static synchronized MagnetMobileClient getInstance(final Context appContext) {
        return new MagnetMobileClient(appContext);
    }

    protected MagnetMobileClient(Context context) {
        // Only the application context is kept, so an Activity passed in is not held after it
        // ends.
        mContext = context.getApplicationContext();
    }
    private Context mContext;
    private ManagedServices mServices;
    private SimpleReferenceWriteable<Reference<?>> mSelfReg = new SimpleReferenceWriteable<Reference<?>>();

    private NanoServices sNanoServices;
    private ConnectionService sConnectionService;
    private ConnectionPreferences sPreferences;
    private Level mLevel;
    private Reference<?> mConnectionListenerRef;

    /**
     * Turn debug mode on or off.
     * @param enable
     */
    public void setDebugEnabled(boolean enable) {
        Environment.getInstance().putVal("DEBUG", enable ? Boolean.TRUE : Boolean.FALSE);
    }
    public void startKernel(final Object container, final Bundle savedInstanceState) {

        // The keychain is set up before the kernel starts, and the setup time is recorded under
        // "androidKeyChain".
        final long androidKeyChainStartMillis = System.currentTimeMillis();
        AndroidKeychain.initInstance(mContext);
        TimeCheck.recordElapsed("androidKeyChain", System.currentTimeMillis()-androidKeyChainStartMillis );

        Integration.init();
        // The kernel starts only once per client; repeated calls still re-run the keychain setup
        // and Integration.init().
        if (null == mServices) {
            mServices = Integration.start(container, mContext, savedInstanceState, mSelfReg, true);
            if (null == sNanoServices) {
                sNanoServices = NanoServices.getGlobalInstance();
            }
            // The header logger level is saved before it is raised to FINEST, so stopKernel can
            // put it back.
            Logger logger = Logger.getLogger(APACHE_HTTP_HEADERS);
            mLevel = logger.getLevel();
            logger.setLevel(Level.FINEST);

        }
    }

    public void stopKernel() {
        // The cached services are dropped so the next use looks them up again.
        sPreferences = null;
        sConnectionService = null;
        if (null != mServices) {
            // This runs only when startKernel got this far, so mLevel holds the level saved there.
            Logger.getLogger(APACHE_HTTP_HEADERS).setLevel(mLevel);
            if (null != mSelfReg.get()) {
                // A failed release is logged and does not stop the shutdown below.
                try {
                    Releaseable releasable = sNanoServices.getRegisteredService((Reference<Object>) mSelfReg.get());
                    releasable.release();
                } catch (Exception e) {
                    Log.w(TAG, "stopKernel exception:" + e.getMessage());
                }
            }
            // Cleared even when the release above threw.
            mSelfReg.set(null);
            Integration.stop(mServices, mContext, null);
            mServices = null;
        }
    }

    /**
     * Get the cached instance of ConnectionService, looking it up on first use.
     * @return ConnectionService instance
     */
    public ConnectionService getConnectionService() {
        // The service is cached only once a lookup returns non-null; a null result is looked up
        // again on the next call.
        if (null == sConnectionService) {
            sConnectionService = getService(ConnectionService.class);
        }
        return sConnectionService;
    }

    /**
     * Get an instance of a service.
     *
     * @param clazz
     * @return instance of clazz
     */
    public <T> T getService(final Class<T> clazz) {
        // Every lookup needs startKernel to have set the registry first; otherwise it throws
        // PlatformRuntimeException.
        if (null == sNanoServices) {
            throw new PlatformRuntimeException(MICROKERNEL_IS_NOT_STARTED);
        }

        return sNanoServices.lookupFirst(clazz);
    }

    /**
     * Lookup a controller that is an AsyncController subclass
     * @param ctrlClass controller class
     * @param <T> controller class as return type
     * @return proxy for a controller
     */
    public <T extends AsyncController> T lookupAsyncControllerProxy(final Class<T> ctrlClass) {
        if (null == sNanoServices) {
            throw new PlatformRuntimeException(MICROKERNEL_IS_NOT_STARTED);
        }

        // Controllers are looked up under "rest", the same context the connect methods write.
        return sNanoServices.lookup(ctrlClass, "rest");
    }

    /**
     * Lookup a controller that is a Controller subclass
     * @param ctrlClass
     * @param <T>
     * @return proxy to a controller
     */
    public <T extends Controller> T lookupControllerProxy(final Class<T> ctrlClass) {
        if (null == sNanoServices) {
            throw new PlatformRuntimeException(MICROKERNEL_IS_NOT_STARTED);
        }

        return sNanoServices.lookup(ctrlClass, "rest");
    }

    /**
     * Get a reference to a service.
     * This call will throw a PlatformRuntimeException if the service cannot be found.
     * 
     * @param clazz
     * @return Reference to the service instance.
     */
    public <T> Reference<T> getServiceRef(final Class<T> clazz) {
        if (null == sNanoServices) {
            throw new PlatformRuntimeException(MICROKERNEL_IS_NOT_STARTED);
        }
        // A null from lookupServiceRef becomes an exception naming the class.
        final Reference<T> ref = lookupServiceRef(clazz);
        if (null == ref) {
            throw new PlatformRuntimeException(CONTROLLER_SERVICE_NOT_FOUND + ":" + clazz.getName());
        }
        return ref;
    }

    /**
     * Look up a reference to a service with a live instance, preferring locally scoped ones.
     *
     * @param clazz
     * @return Reference to the service instance or null if not found.
     */
    public <T> Reference<T> lookupServiceRef(final Class<T> clazz) {
        if (null == sNanoServices) {
            throw new PlatformRuntimeException(MICROKERNEL_IS_NOT_STARTED);
        }
        /**
         * Get the locally scoped services first.
         */
        final Reference<T> localRef = sNanoServices.lookupFirst(clazz, false);
        // A reference whose instance is gone counts as missing, so the search falls through to all
        // services.
        if (null != localRef && null != localRef.get()) {
            return localRef;
        }
        /**
         * Look for any available services.
         */
        final List<Reference<T>> references = sNanoServices.lookup(clazz);
        Reference<T> found = null;
        // The first reference with a live instance wins and null entries are skipped. The result
        // is null if none is found.
        for (Reference<T> ref:references) {
            if (null != ref && null != ref.get()) {
                found = ref;
                break;
            }
        }
        return found;
    }

    /**
     * This returns extended capabilities available for the connection service.
     * @return ConnectionServiceExt service
    */
    public <T extends ConnectionService> T getConnectionServiceExt( Class<T> classz)
    {
        return getService( classz );
    }

    /**
     * Access the ConnectionPreferences without executing a connection.
     * @return ConnectionPreferences instance
     */
    public ConnectionPreferences getConnectionPreferences() {
        if (null == sPreferences) {
            sPreferences = getService(ConnectionPreferences.class);
        }
        return sPreferences;
    }
    /**
     * Register a connection listener.  It is unregistered via unregisterConnectionListener().
     *
     * @param listener user provided listener
     */
    public void registerConnectionListener(ConnectionServiceListener listener) {
        if (null == sNanoServices) {
            throw new PlatformRuntimeException(MICROKERNEL_IS_NOT_STARTED);
        }
        
        // The reference is kept for unregisterConnectionListener. A second registration replaces
        // it, so only the latest listener can be released there.
        mConnectionListenerRef = sNanoServices.register(listener, null, null, null, null, true, null, true, Boolean.valueOf(false));
    }
    
    /**
     * Unregister a connection listener.  If the connection listener was never registered, then this
     * is a no-op
     */
    public void unregisterConnectionListener() {
        if (null != mConnectionListenerRef) {
            if (null != sNanoServices) {
                // This does nothing if the kernel was never started.
                sNanoServices.getRegisteredService(mConnectionListenerRef).release();
            }
        }
    }
    /**
     * Make a connection using the current values in ConnectionPreferences (or defaults if executed
     * for the first time).
     * @return true
     * @throws PlatformRuntimeException
     */
    public synchronized boolean connect()
            throws PlatformRuntimeException {
        // This call also fills sPreferences, which is used directly below. A stopped kernel throws
        // inside it; a null result means the preferences service is missing.
        if (null == getConnectionPreferences()) {
            throw new PlatformRuntimeException(MICROKERNEL_IS_NOT_STARTED);
        }
        // Only the locally scoped connection service is checked, as in the first step of
        // lookupServiceRef.
        final Reference<ConnectionService> connRef = sNanoServices.lookupFirst(ConnectionService.class,false);
        final ServiceInfo si = connRef ==null ? null:sNanoServices.getServiceInfo(connRef);
        /**
         * If there is no service info, or the service is inactive, missing or not connected,
         * then reset the preferences.
         */
        if (null == si ||
            (!si.isActive() || null == connRef.get() || !connRef.get().isConnected())) {
            // Resets to "ibinder" with no credentials, SSL type or context. Host name and port
            // keep their stored values.
            sPreferences.protocol( "ibinder" );
            sPreferences.username( null );
            sPreferences.password( null );
            sPreferences.sslType( null );
            sPreferences.context( null );
            sPreferences.authority( null );
            sPreferences.active( true );
            sPreferences.commit();
        }
        // With auto-connect off, a background thread calls tryConnect. With it on, no attempt is
        // started here.
        if (!sPreferences.isAutoConnect()) {
            final ConnectThread login = new ConnectThread();
            login.start();
        }
        // Always true. A failed connection shows only in the log written by ConnectThread.
        return true;
    }
    /**
     * Give me a connection to the server
     * @return true if a connection was properly initiated.
     */
    public synchronized boolean connect(final String username, final String password, final String authority)
        throws PlatformRuntimeException {
        if (null == getConnectionPreferences()) {
            throw new PlatformRuntimeException(MICROKERNEL_IS_NOT_STARTED);
        }
        sPreferences.protocol("ibinder");
        sPreferences.context( "rest" );
        sPreferences.username(username);
        // password must not be null. It is encoded with the platform default charset.
        sPreferences.password(password.getBytes());
        sPreferences.authority(authority);
        sPreferences.active( true );
        sPreferences.commit();

        if (!sPreferences.isAutoConnect()) {
            final ConnectThread login = new ConnectThread();
            login.start();
        }
        return true;
    }
    /**
     * This takes a ConnectionPreferences instance to know where to connect and how.  If
     * a null ConnectionPreferences is passed in, then it uses the defaults.
     * At present, it returns true.
     */
    public synchronized boolean connect(ConnectionPreferences preferences)
            throws IllegalArgumentException,PlatformRuntimeException {
        if (null == preferences) {
            return connect();
        }
        // Only holders from obtainPreferences() are accepted, because their fields are read
        // directly below.
        if (!(preferences instanceof ConnectionPreferencesImpl)) {
            throw new IllegalArgumentException("preferences is not from MagnetMobileClient.obtainPreferences()");
        }
        if (null == getConnectionPreferences()) {
            throw new PlatformRuntimeException(MICROKERNEL_IS_NOT_STARTED);
        }
        final ConnectionPreferencesImpl prefs = (ConnectionPreferencesImpl) preferences;
        sPreferences.protocol( prefs.protocol );
        sPreferences.hostName( prefs.hostName );
        if (null != prefs.port) {
            sPreferences.port( prefs.port );
        }
        // A null port or sslType keeps the stored value. Every other field is overwritten, even with null.
        if (null != prefs.sslType) {
            sPreferences.sslType( prefs.sslType );
        }
        String rpcContext = "rest";
        // For example, applicationId "app1" gives the context "app1/rest".
        if (null != prefs.applicationId) {
            rpcContext = prefs.applicationId + "/" + rpcContext;
        }
        sPreferences.context(rpcContext);
        sPreferences.username(prefs.userName);
        sPreferences.password(prefs.password);
        sPreferences.authority(prefs.authority);
        sPreferences.active(true);
        // This value, taken from the argument, decides whether ConnectThread is started below.
        sPreferences.autoConnect(prefs.autoConnect);
        sPreferences.commit();

        if (!sPreferences.isAutoConnect()) {
            final ConnectThread login = new ConnectThread();
            login.start();
        }
        return true;
    }
    public boolean isProxyServerEnabled() {
        final PackageManager mgr = mContext.getPackageManager();
        try {
            final android.content.pm.ServiceInfo svcInfo = mgr.getServiceInfo(new ComponentName(MOBILE_SERVER_PKG, MOBILE_SERVER_PROXY_SERVICE), 0);
            Log.d(TAG, MOBILE_SERVER_PROXY_SERVICE+" enabled="+svcInfo.isEnabled());
            // True only when the proxy service in the mobile server package is installed and
            // enabled. A missing package gives false.
            return svcInfo != null && svcInfo.isEnabled();
        } catch (PackageManager.NameNotFoundException nnf) {
            Log.d(TAG, MOBILE_SERVER_PROXY_SERVICE+" not found");
            return false;
        }
    }

    /**
     * Only "http" or "https" are accepted, case-sensitive. A null protocol or password throws
     * NullPointerException. The values are committed, but no connection attempt is started here.
     */
    public boolean connect(
            final String username,
            final String password,
            final String authority,
            final String protocol,
            final String hostname,
            final int port,
            final String sslType,
            final String rpcContext)
        throws PlatformRuntimeException
    {
        if (null == getConnectionPreferences()) {
            throw new PlatformRuntimeException(MICROKERNEL_IS_NOT_STARTED);
        }
        if (!(protocol.equals("http") || protocol.equals("https"))) {
            throw new IllegalArgumentException("Invalid protocol: " + protocol);
        }
        sPreferences.protocol(protocol);
        sPreferences.hostName(hostname);
        sPreferences.port(String.valueOf(port));
        sPreferences.sslType(sslType);
        String fullContext = "rest";
        if (rpcContext != null) {
            // For example, rpcContext "app1" gives "app1/rest"; null gives "rest".
            fullContext = rpcContext + "/" + fullContext;
        }
        sPreferences.context(fullContext);
        sPreferences.username(username);
        sPreferences.password(password.getBytes());
        sPreferences.authority(authority);
        sPreferences.active( true );
        sPreferences.commit();
        return true;
    }

    /**
     * Runs tryConnect off the caller's thread. Any exception is only logged.
     */
    private class ConnectThread extends Thread {
        @Override
        public void run() {
            try {
                getConnectionService().tryConnect();
            } catch (Exception e) {
                Log.w( TAG, "unexpected connection exception.", e );
            }
        }
    }
    public enum ConnectionState {
        NOT_CONNECTED,
        CONNECTING,
        CONNECTED,
        AUTHENTICATED
    }

    /**
     * Returns a state of connection as defined by the ConnectionState enumeration.
     *
     * @return see above.
     */
    public ConnectionState getConnectionState() {
        // Order matters: a service that is connected reports CONNECTED even when it is also
        // authenticated. AUTHENTICATED is reported only when the service is neither connected nor
        // connecting.
        final ConnectionService connSvc = getConnectionService();
        if (connSvc == null) {
            return ConnectionState.NOT_CONNECTED;
        } else if (connSvc.isConnected()) {
            return ConnectionState.CONNECTED;
        } else if (connSvc.isConnecting()) {
            return ConnectionState.CONNECTING;
        } else if (connSvc.isAuthenticated()) {
            return ConnectionState.AUTHENTICATED;
        } else {
            return ConnectionState.NOT_CONNECTED;
        }
    }

    /**
     * Try to disconnect from an already active connection.
     * @return true if disconnect occurred
     */
    public boolean disconnect() {
        // Returns false only when the preferences were never loaded. Otherwise the connection is
        // marked inactive and committed, whatever its current state.
        if (null == sPreferences) {
            return false;
        }
        sPreferences.active(false);
        sPreferences.commit();
        return true;
    }

    public void injectNow(final Object container) {
        // This does nothing before startKernel.
        if (sNanoServices != null)
            sNanoServices.initialize(container);
    }
    
    /**
     * Plain value holder filled by the caller. Its commit and reset do nothing, so the values take
     * effect only when it is passed to connect(ConnectionPreferences).
     */
    static class ConnectionPreferencesImpl
        implements ConnectionPreferences {
        String authority;
        String protocol;
        String hostName;
        String port;
        String sslType;
        String userName;
        /**
         * The caller's array is kept as is, so later changes to it show here.
         */
        byte[] password;
        String applicationId;
        boolean active;
        boolean autoConnect;
        private String context;
        private String deviceToken;
        private String senderId;
        private String trustStorePath;
        private String trustStorePassword;
        private String keyStorePath;
        private String keyStorePassword;
        private String keyAlias;
        private String keyPassword;

        @Override
        public boolean isActive() {
            return active;
        }
        @Override
        public void active(boolean active) {
            this.active = active;
        }        
        @Override
        public boolean isAutoConnect() {
            return autoConnect;
        }

        @Override
        public ConnectionPreferences autoConnect(boolean autoConnect) {
            this.autoConnect = autoConnect;
            return this;
        }


        @Override
        public String getProtocol() {
            return this.protocol;
        }

        @Override
        public ConnectionPreferences protocol(String protocol) {
            this.protocol = protocol;
            return this;
        }

        @Override
        public String getContext() {
            return context;
        }
        @Override
        public ConnectionPreferences context(String context) {
            this.context = context;
            return this;
        }
        
        @Override
        public String getHostName() {
            return this.hostName;
        }

        @Override
        public ConnectionPreferences hostName(String hostName) {
            this.hostName = hostName;
            return this;
        }

        @Override
        public String getPort() {
            return this.port;
        }

        @Override
        public ConnectionPreferences port(String port) {
            this.port = port;
            return this;
        }

        @Override
        public String getAuthority() {
            return this.authority;
        }

        @Override
        public ConnectionPreferences authority(String authority) {
            this.authority = authority;
            return this;
        }

        @Override
        public String getUsername() {
            return this.userName;
        }

        @Override
        public ConnectionPreferences username(String userName) {
            this.userName = userName;
            return this;
        }

        @Override
        public byte[] getPassword() {
            return this.password;
        }

        @Override
        public ConnectionPreferences password(byte[] password) {
            this.password = password;
            return this;
        }

        @Override
        public String getApplicationId() {
            return this.applicationId;
        }

        @Override
        public ConnectionPreferences applicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        @Override
        public String getDeviceToken() {
            return this.deviceToken;
        }

        @Override
        public ConnectionPreferences deviceToken(String devToken) {
            this.deviceToken = devToken;
            return this;
        }

        @Override
        public String getSenderId() {
            return senderId;
        }

        @Override
        public ConnectionPreferences senderId(String senderId) {
            this.senderId = senderId;
            return this;
        }
        @Override
        public String getSslType() {
            return sslType;
        }

        @Override
        public ConnectionPreferences sslType(String sslType) {
            this.sslType = sslType;
            return this;
        }

        @Override
        public String getTrustStorePath() {
            return trustStorePath;
        }

        @Override
        public ConnectionPreferences trustStorePath(String trustStorePath) {
            this.trustStorePath = trustStorePath;
            return this;
        }

        @Override
        public String getTrustStorePassword() {
            return trustStorePassword;
        }

        @Override
        public ConnectionPreferences trustStorePassword(String trustStorePassword) {
            this.trustStorePassword = trustStorePassword;
            return this;
        }

        @Override
        public String getKeyStorePath() {
            return keyStorePath;
        }

        @Override
        public ConnectionPreferences keyStorePath(String keystorePath) {
            this.keyStorePath = keystorePath;
            return this;
        }

        @Override
        public String getKeyStorePassword() {
            return keyStorePassword;
        }

        @Override
        public ConnectionPreferences keyStorePassword(String keyStorePassword) {
            this.keyStorePassword = keyStorePassword;
            return this;
        }

        @Override
        public String getKeyAlias() {
            return keyAlias;
        }

        @Override
        public ConnectionPreferences keyAlias(String keyAlias) {
            this.keyAlias = keyAlias;
            return this;
        }

        @Override
        public String getKeyPassword() {
            return keyPassword;
        }

        @Override
        public ConnectionPreferences keyPassword(String keyPassword) {
            this.keyPassword = keyPassword;
            return this;
        }

        @Override
        public boolean commit() {
            return false;
        }

        @Override
        public void reset() {
        }

    }
    /**
     * Each call returns a new, empty holder. It is the only type connect(ConnectionPreferences)
     * accepts.
     */
    public static ConnectionPreferences obtainPreferences() {
        return new ConnectionPreferencesImpl();
    }
}
