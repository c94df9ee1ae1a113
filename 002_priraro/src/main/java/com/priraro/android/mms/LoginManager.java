/*
 * Handles login for the client. initInstance looks up the shared ConnectionPreferences and
 * ConnectionService in the global NanoServices and registers a connection listener that turns
 * connection events into AuthEventListener callbacks. authenticate and loginWithSavedCredentials
 * queue a ConnectTask on a single-thread executor. That task writes any supplied ConnectionConfig
 * into the preferences and then asks the service to connect. The outcome arrives later through the
 * listeners, not as a return value. initInstance must run before the other methods, since it
 * creates the listener list and fills the service fields they depend on.
 */
package com.priraro.android.mms;

import android.content.Context;
import android.text.TextUtils;

import com.priraro.android.mms.exception.MobileRuntimeException;
import com.priraro.android.mms.utils.logger.Log;
import com.priraro.common.api.Reference;
import com.priraro.connection.ConnectionService;
import com.priraro.connection.ConnectionServiceListener;
import com.priraro.core.NanoServices;
import com.priraro.mobile.android.ConnectionPreferences;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class LoginManager extends AbstractManager {

    private static final String TAG = LoginManager.class.getSimpleName();

    /**
     * Status that represents the various login states. The states will change
     * once a connect is attempted.
     */
    public enum ConnectionState {
        /**
         * Not Connected.
         */
        NOT_CONNECTED,
        /**
         * Connecting now.
         */
        CONNECTING,
        /**
         * Connected.
         */
        CONNECTED,
        /**
         * Authenticated.
         */
        AUTHENTICATED
    }

    /**
     * Callback used to notify a caller of authentication events.
     */
    public interface AuthEventListener {
        /**
         * Listeners get SUCCESS after a CONNECTED that had no BAD_CREDENTIALS before it, and
         * FAILED_INVALID_CREDENTIALS otherwise; this class never dispatches FAILED_NO_CREDENTIALS.
         */
        public enum Event {
            /**
             * Authentication succeeded.
             */
            SUCCESS,
            /**
             * No credentials were available for issuing authentication request.
             */
            FAILED_NO_CREDENTIALS,
            /**
             * Indicates invalid credentials supplied.
             */
            FAILED_INVALID_CREDENTIALS
        }

        /**
         * Called by the service as authentication events occur.
         *
         * @param event The event.
         * @param exMsg Additional message, or null.
         * @return Return true to stop processing listeners.
         */
        boolean onAuthEvent(Event event, String exMsg);
    }

    /**
     * Protocol value under which UNAUTHENTICATED connection events are not reported to auth
     * listeners.
     */
    private static final String PROTOCOL_IBINDER = "ibinder";

    /**
     * Looked up once in initInstance; authenticate and loginWithSavedCredentials throw
     * MobileRuntimeException while either field is null.
     */
    private ConnectionService sConnectionService;
    private ConnectionPreferences sConnectionPreferences;

    private ConnectionServiceListener mConnectionEventListener;
    /**
     * Handle returned when the connection listener was registered; unregisterConnectionListener
     * releases the registration through it.
     */
    private Reference<?> mConnectionListenerRef;

    private static final String FATAL_ERROR_MISSING_CONNECTION_SERVICE = "No Connection Service instance found. Fatal internal system error";
    private static final String NO_SAVED_CREDENTIALS = "No saved credentials";

    /**
     * Auth listeners in registration order, and also the lock for register, unregister and
     * dispatch; it is created in initInstance, so those methods need initInstance to have run.
     */
    private LinkedList<AuthEventListener> mAuthEventListeners;
    /**
     * One worker thread, so connect tasks run one after another in submission order and never
     * overlap.
     */
    private ExecutorService connExecutor = Executors.newSingleThreadExecutor();
    /**
     * Future of the most recently queued ConnectTask; loginWithSavedCredentials checks it so that
     * it does not queue a second saved-credentials attempt while one is pending.
     */
    private Future<?> mConnJob;

    public void registerAuthEventListener(AuthEventListener l) {
        synchronized (mAuthEventListeners) {
            // Removing any earlier copy first keeps each listener in the list at most once, and
            // moves a re-registered listener to the end, which dispatchAuthEvent visits first.
            unregisterAuthEventListener(l);
            mAuthEventListeners.add(l);
        }
    }

    public void unregisterAuthEventListener(AuthEventListener l) {
        synchronized (mAuthEventListeners) {
            // Scans from the end and compares by identity rather than equals, removing only the
            // first match found.
            for (int i = mAuthEventListeners.size(); --i >= 0; ) {
                if (mAuthEventListeners.get(i) == l) {
                    mAuthEventListeners.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Runs on connExecutor. With a config, it first commits that config to the shared preferences
     * and then calls tryConnect; with null, it connects with the preferences already saved.
     */
    private class ConnectTask implements Runnable {
        private ConnectionConfig mConnConfig;

        /**
         * @param connConfig If {@code null}, use saved credentials.
         */
        ConnectTask(ConnectionConfig connConfig) {
            mConnConfig = connConfig;
        }

        @Override
        public void run() {
            try {
                if (mConnConfig != null) {
                    updateGlobalConnectionPreferences(mConnConfig);
                }
                // Runs after the preferences commit, so the connect attempt uses the new settings.
                sConnectionService.tryConnect();
            } catch (Exception e) {
                // The exception is logged and not rethrown, so mConnJob completes normally even
                // when the attempt failed.
                Log.w(TAG, "unexpected connection exception.", e);
            }
        }
    }

    @Override
    public void initInstance(Context context, MagnetMobileClient baseMobile) {
        super.initInstance(context, baseMobile);
        NanoServices sNanoServices = NanoServices.getGlobalInstance();
        if (sNanoServices != null) {
            // preferences first: on a fresh install they create the ConnectionService configuration
            sConnectionPreferences = sNanoServices.lookupFirst(ConnectionPreferences.class);
            sConnectionService = sNanoServices.lookupFirst(ConnectionService.class);
        }

        // A missing kernel also ends here, because sConnectionService then stays null.
        if (null == sConnectionService) {
            throw new MobileRuntimeException(FATAL_ERROR_MISSING_CONNECTION_SERVICE);
        }

        // These null checks keep a repeated initInstance call from replacing the listener list or
        // registering a second connection listener.
        if (null == mAuthEventListeners) {
            mAuthEventListeners = new LinkedList<>();
        }

        if (null == mConnectionEventListener) {
            mConnectionEventListener = new ConnectionServiceListener() {
                @Override
                public boolean onConnectionEvent(ConnectionService ocs, Event evt) {
                    Log.d(TAG, "onConnectionEvent: " + evt);
                    switch (evt) {
                        case CONNECTED:
                            // A CONNECTED that follows BAD_CREDENTIALS is reported as invalid
                            // credentials and clears the flag. For example, BAD_CREDENTIALS then
                            // CONNECTED yields FAILED_INVALID_CREDENTIALS, and a later CONNECTED
                            // yields SUCCESS.
                            if (mIsBadCredentialsEvent) {
                                mIsBadCredentialsEvent = false;
                                dispatchAuthEvent(AuthEventListener.Event.FAILED_INVALID_CREDENTIALS, null);
                            } else {
                                dispatchAuthEvent(AuthEventListener.Event.SUCCESS, null);
                            }
                            break;
                        case BAD_CREDENTIALS:
                            mIsBadCredentialsEvent = true;
                            break;
                        case UNAUTHENTICATED:
                            // Under the ibinder protocol, UNAUTHENTICATED is not reported as a
                            // credential failure, nor after BAD_CREDENTIALS (the next CONNECTED is).
                            if (!mIsBadCredentialsEvent && !PROTOCOL_IBINDER.equals(sConnectionPreferences.getProtocol())) {
                                dispatchAuthEvent(AuthEventListener.Event.FAILED_INVALID_CREDENTIALS, null);
                            }
                            break;
                        default:
                            Log.d(TAG, "onConnectionEvent(): Ignoring event: " + evt);
                            break;
                    }
                    return false;
                }
            };

            // register the listener unless it's already registered
            registerConnectionListenerInternal(mConnectionEventListener);
        }
    }

    /**
     * Set by BAD_CREDENTIALS and consumed by the next CONNECTED; in between, it also suppresses
     * the UNAUTHENTICATED report. It is read and written only inside onConnectionEvent.
     */
    private boolean mIsBadCredentialsEvent = false;

    private void dispatchAuthEvent(AuthEventListener.Event evt, String exMsg) {
        synchronized (mAuthEventListeners) {
            // Listeners are visited from the most recently registered to the oldest. One returning
            // true stops delivery to the rest, and one that throws is logged and treated as having
            // returned false.
            for (int i = mAuthEventListeners.size(); --i >= 0; ) {
                AuthEventListener latestListener = mAuthEventListeners.get(i);
                boolean stopProcessing = false;
                try {
                    stopProcessing = latestListener.onAuthEvent(evt, exMsg);
                } catch (Exception ex) {
                    Log.e(TAG, "dispatchAuthEvent(): Exception caught while dispatching event for listener: " + latestListener, ex);
                }
                if (stopProcessing) {
                    break;
                }
            }
        }
    }

    /**
     * Extension point. Retrieve a ConnectionService implementation
     *
     * @param clazz interface or class to retrieve
     * @param <T>   interface or class to retrieve
     * @return instance as determined by runtime
     */
    public <T extends ConnectionService> T getConnectionServiceExt(Class<T> clazz) {
        T result = null;
        NanoServices sNanoServices = NanoServices.getGlobalInstance();
        if (sNanoServices != null) {
            // Returns whatever lookupFirst finds for the class, possibly null; a kernel with no
            // global instance throws, reusing the missing-service message.
            result = sNanoServices.lookupFirst(clazz);
        } else {
            throw new MobileRuntimeException(FATAL_ERROR_MISSING_CONNECTION_SERVICE);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private void registerConnectionListenerInternal(ConnectionServiceListener listener) {
        NanoServices sNanoServices = NanoServices.getGlobalInstance();

        if (sNanoServices != null) {
            // The returned reference is kept so that unregisterConnectionListener can later
            // release this registration.
            mConnectionListenerRef = sNanoServices.register(listener, null, null, null, null, true, null, true, Boolean.valueOf(false));
        } else {
            throw new MobileRuntimeException(MagnetMobileClient.MICROKERNEL_IS_NOT_STARTED);
        }
    }

    private void unregisterConnectionListener() {
        // Does nothing when no listener was registered or the kernel is gone; the stored reference
        // is left set after release.
        if (mConnectionListenerRef != null) {
            NanoServices sNanoServices = NanoServices.getGlobalInstance();
            if (sNanoServices != null) {
                sNanoServices.getRegisteredService(mConnectionListenerRef).release();
            }
        }
    }

    /**
     * Authenticate the user.
     *
     * @param connConfig When null, try the previously saved connection config.
     * @return true if the user name and password were processed okay.
     */
    public synchronized boolean authenticate(ConnectionConfig connConfig) {
        // Queues a new ConnectTask even while an earlier one is pending, so repeated calls each
        // connect in turn; true only means the task was queued, not that login succeeded.
        if (sConnectionPreferences != null && sConnectionService != null) {
            mConnJob = connExecutor.submit(new ConnectTask(connConfig));
            return true;
        } else {
            throw new MobileRuntimeException(MagnetMobileClient.MICROKERNEL_IS_NOT_STARTED);
        }
    }

    /**
     * Try login using saved credential.
     *
     * @return true if logging in with saved credentials has started.
     */
    public synchronized boolean loginWithSavedCredentials() {
        if (sConnectionPreferences != null && sConnectionService != null) {
            // Saved credentials count only with a host other than localhost, a non-empty username
            // and a non-empty password; otherwise IllegalArgumentException is thrown.
            if (!"localhost".equals(sConnectionPreferences.getHostName()) &&
                    !TextUtils.isEmpty(sConnectionPreferences.getUsername()) &&
                    sConnectionPreferences.getPassword() != null && sConnectionPreferences.getPassword().length != 0) {
                // only start a new connect job if none is pending
                if (mConnJob == null || mConnJob.isDone()) {
                    mConnJob = connExecutor.submit(new ConnectTask(null));
                }
                // Also returns true when an earlier job was still pending and no new task was
                // queued.
                return true;
            } else {
                throw new IllegalArgumentException(NO_SAVED_CREDENTIALS);
            }
        } else {
            throw new MobileRuntimeException(MagnetMobileClient.MICROKERNEL_IS_NOT_STARTED);
        }
    }

    /**
     * Get connection configuration
     * <p/>NOTE: suppressed password for security reasons.
     *
     * @return Connection config or null if connection configuration is missing.
     */
    public ConnectionConfig getConnectionConfig() {
        NanoServices sNanoServices = NanoServices.getGlobalInstance();
        ConnectionPreferences connPrefs = null;
        if (sNanoServices != null) {
            connPrefs = sNanoServices.lookupFirst(ConnectionPreferences.class);
        }

        // sConnectionPreferences from initInstance decides between null and a config, by the same
        // host, username and password checks as loginWithSavedCredentials; the config itself is
        // built from the fresh lookup above.
        if (sConnectionPreferences == null ||
                "localhost".equals(sConnectionPreferences.getHostName()) || // Anonymous connection?
                TextUtils.isEmpty(sConnectionPreferences.getUsername()) ||
                sConnectionPreferences.getPassword() == null || sConnectionPreferences.getPassword().length == 0
                ) {
            return null;
        } else {
            // Passing false keeps the password out of the returned config.
            return convertConnectionConfig(connPrefs, false);
        }
    }

    /**
     * Called only from ConnectTask on the executor thread. It overwrites every saved field with
     * the config's value, including null username, password or authority, except sslType, which
     * keeps its old value when the config's is null.
     */
    private synchronized boolean updateGlobalConnectionPreferences(ConnectionConfig connConfig) {

        sConnectionPreferences.protocol(connConfig.getProtocol());
        sConnectionPreferences.hostName(connConfig.getHostName());
        // The preferences hold the port as text, so a port never set on the config is stored as
        // "0".
        sConnectionPreferences.port(String.valueOf(connConfig.getPort()));
        if(connConfig.getSslType() != null) {
          sConnectionPreferences.sslType(connConfig.getSslType());
        }
        
        // prefix the optional application path to the default 'rest' context
        String context = "rest";
        if (connConfig.getApplicationPath() != null) {
          // For example, an application path of "app" gives the context "app/rest", and no path
          // gives "rest".
          context = connConfig.getApplicationPath() + "/" + context;
        }
        sConnectionPreferences.context(context);

        sConnectionPreferences.username(connConfig.getUsername());
        sConnectionPreferences.password(connConfig.getPassword());
        sConnectionPreferences.authority(connConfig.getAuthority());
        // Marks the settings active with auto-connect off, and commit persists everything before
        // ConnectTask calls tryConnect.
        sConnectionPreferences.active(true);
        sConnectionPreferences.autoConnect(false);
        sConnectionPreferences.commit();
        return true;
    }

    /**
     * Converts connection preferences into a {@link com.priraro.android.mms.ConnectionConfig}.
     *
     * @param prefs        Connection preferences.
     * @param copyPassword Set to {@code true} if the password should be copied.
     * @return Copied ConnectionConfig.
     */
    ConnectionConfig convertConnectionConfig(ConnectionPreferences prefs, boolean copyPassword) {
        ConnectionConfig result = new ConnectionConfig();
        result.applicationPath(prefs.getApplicationId())
              .authority(prefs.getAuthority())
                .hostName(prefs.getHostName());
        // A null port leaves the config's port at 0, and a non-numeric port string makes parseInt
        // throw NumberFormatException.
        if (prefs.getPort() != null) {
            result.port(Integer.parseInt(prefs.getPort()));
        }
        result.protocol(prefs.getProtocol())
                .sslType(prefs.getSslType())
                .username(prefs.getUsername());

        // The password is copied only on request and when present; ConnectionConfig.password
        // stores its own copy of the bytes.
        if (copyPassword && prefs.getPassword() != null) {
            result.password(prefs.getPassword());
        }
        return result;
    }

    /**
     * Check current connection state.
     *
     * @return current connection state.
     */
    public ConnectionState getConnectionState() {
        // The checks run in this order, so a service that is both connected and authenticated
        // reports CONNECTED; AUTHENTICATED comes back only when the service is neither connected
        // nor connecting.
        if (null == sConnectionService) {
            return ConnectionState.NOT_CONNECTED;
        } else if (sConnectionService.isConnected()) {
            return ConnectionState.CONNECTED;
        } else if (sConnectionService.isConnecting()) {
            return ConnectionState.CONNECTING;
        } else if (sConnectionService.isAuthenticated()) {
            return ConnectionState.AUTHENTICATED;
        } else {
            return ConnectionState.NOT_CONNECTED;
        }
    }

    /**
     * Clears saved connection configuration.
     */
    public void clearConnectionConfig() {
        // Does nothing when initInstance found no preferences.
        if (null != sConnectionPreferences) {
            sConnectionPreferences.reset();
        }
    }
}
