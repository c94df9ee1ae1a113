/*
 * Base for rest-like connection services. It keeps the connection configuration, builds a
 * User-Agent header once the container has started, and runs connect attempts either on the
 * caller's thread or on an optional network executor, always under this object's lock. A connect
 * attempt pings the server and then logs in through a "rest" LoginController, updating the shared
 * connected and authenticated flags and notifying listeners. Configuration changes run prepare,
 * which cancels pending work, and then commit, which closes the service, swaps the config and
 * reconnects when auto-connect is on. tryConnect, buildGet, buildRootGet and close are contracts
 * that this abstract class leaves to its subclasses.
 */
package com.priraro.rest.client.impl;

import com.priraro.app.config.AppConfigService;
import com.priraro.base64.Base64;
import com.priraro.common.MVMap;
import com.priraro.common.PicoUtils;
import com.priraro.common.PlatformException;
import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.Utils;
import com.priraro.common.api.NamedAliased;
import com.priraro.common.api.Reference;
import com.priraro.common.api.Releaseable;
import com.priraro.common.api.Resetable;
import com.priraro.config.spi.DynamicConfigurationChangeHandler;
import com.priraro.config.spi.ProviderConfiguration;
import com.priraro.connection.ConnectionServiceConfigBean;
import com.priraro.connection.ConnectionServiceListener;
import com.priraro.connection.restlike.GetRequest;
import com.priraro.connection.restlike.MagnetRestLikeConnectionService;
import com.priraro.connection.restlike.Response;
import com.priraro.connection.restlike.spi.RequestExecuteInterceptor;
import com.priraro.connection.spi.ConnectionManager;
import com.priraro.controller.schema.spi.ControllerSchema;
import com.priraro.controller.spi.Controller;
import com.priraro.core.api.Injector;
import com.priraro.core.api.PostConstruct;
import com.priraro.core.api.PostStarted;
import com.priraro.core.api.ServicesWriteable;
import com.priraro.i18n.PlatformLogMessages;
import com.priraro.inject.NamedAlias;
import com.priraro.inject.Optional;
import com.priraro.login.api.LoginController;
import com.priraro.meta.AppMetaService;
import com.priraro.meta.ClientMetaService;
import com.priraro.model.spi.marshallers.MarshallerManager;
import com.priraro.rest.client.api.ControllerFactory;
import com.priraro.rest.client.exception.MagnetRestException;
import com.priraro.rest.core.ControllerSchemaSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Inject;

abstract public class AbstractRestLikeConnectionService implements MagnetRestLikeConnectionService,
        PostConstruct, PostStarted, DynamicConfigurationChangeHandler<ConnectionServiceConfigBean>, Resetable, NamedAliased {
    /**
     * Holder class, so the log instance is created only on first use, when this nested class is
     * initialized.
     */
    protected static class LAZY {
        public static final RestLog LOG = PlatformLogMessages.get(RestLog.class);
    }
    private static final boolean DO_REMOTE_SCHEMA = false;
    /**
     * Resource name used both as the fallback ping target and as the source of remote controller
     * schemas.
     */
    protected static final String CONTROLLERS_JSON = "controllers.json";

    @Inject
    protected ControllerFactory controllerFactory;

    @Inject
    protected MarshallerManager marshallers;

    @Inject
    protected Reference<ServicesWriteable> servicesRef;

    @Inject
    protected Injector injector;

    @Inject
    protected List<Reference<ConnectionServiceListener>> listeners;

    @Inject
    protected Base64 base64;

    /**
     * When absent, connect attempts run synchronously on the calling thread and no Future is kept.
     */
    @Inject
    @Optional
    @NamedAlias("network")
    protected ExecutorService netEs;

    @Inject
    @Optional
    protected RequestExecuteInterceptor rei;

    /**
     * Filled by remote schema registration with the registered service of each controller created.
     */
    protected List<Releaseable> registeredControllers = new ArrayList<Releaseable>();

    protected ConnectionServiceConfigBean cfg;

    protected String connectedBaseUriString;

    @Inject
    protected AppMetaService appMetaService;

    @Inject
    protected ClientMetaService clientMetaService;

    @Inject
    protected AppConfigService appConfig;

    /**
     * Null until postStarted builds it.
     */
    private String userAgentHeader;

    /**
     * Reported by isConnecting; while it or connected is true, tryConnectWork does not start
     * another attempt.
     */
    protected boolean preConnected;

    protected boolean connected;

    protected boolean authenticated;

    /**
     * The pending background connect attempt; it is set only when netEs exists and is cleared by
     * prepare.
     */
    private Future<?> tryConnectWork;

    /**
     * Request counter that reset() sets back to zero.
     */
    protected final AtomicLong outboundRequests = new AtomicLong(0);

    protected AbstractRestLikeConnectionService(ConnectionServiceConfigBean cfg) {
        this.cfg = cfg;
    }

    protected String getUserAgentHeader() {
        return userAgentHeader;
    }

    /**
     * Adheres to the HTTP/1.1 User-Agent header format.
     *
     * @return a formatted version of the applications user agent header
     */
    private String buildUserAgentHeader() {
        // Produces space-separated product/version tokens with a trailing space, e.g. "myapp/1.0
        // proj/2 com.priraro/x vm/y (vminfo) os/z (osinfo) ". Spaces are replaced by underscores
        // only in the app id, project name, project version and platform version. The VM and OS
        // values are appended as they come.
        StringBuilder builder = new StringBuilder();

        // RFC: <product-version> property is an abbreviated version of RFC 2045 <strong><code>token</code></strong>
        //          token := 1*<any CHAR except SP, CTLs, and tspecials>
        //          SP    := 32
        //          CTLs  := 0..31, 127
        //          tspecials are any of "()<>@,;:\\\"/[]?="
        // RFC: when there is no token, then use a Quoted string.
        //          quoted-string := ( <"> *(qdtext | quoted-pair ) <"> )
        //          qdtext        := <any TEXT except <"> >
        //          quoted-pair   := "\" CHAR

        // format: "product-version (product-comment) product-version (product-comment) ..."

        // TODO convert all non-token chars into underscore

        // application itself
        String appName = appMetaService.getAppId().replace(' ', '_');
        String appVersion = appMetaService.getImplementationVersion();
        builder.append(appName).append('/').append(appVersion).append(" ");

        // project that defines app
        String projectName = appConfig.getConfig().getApplicationName().replace(' ', '_');
        String projectVersion = appConfig.getConfig().getApplicationVersion().replace(' ', '_');
        builder.append(projectName).append('/').append(projectVersion).append(" ");

        // platform version
        String magnetPlatform = "com.priraro";
        String magnetVersion = appConfig.getVersion().replace(' ', '_');
        builder.append(magnetPlatform).append('/').append(magnetVersion).append(" ");

        // JVM name/version (info)
        String javaName = clientMetaService.getVmName();
        String javaVersion = clientMetaService.getVmVersion();
        String javaInfo = clientMetaService.getVmInfo();
        // The VM info goes in parentheses, as the product comment allowed after a product token.
        builder.append(javaName).append('/').append(javaVersion).append(" (").append(javaInfo).append(") ");

        // OS name/version (info)
        String osName = clientMetaService.getOsName();
        String osVersion = clientMetaService.getOsVersion();
        String osInfo = clientMetaService.getOsInfo();
        builder.append(osName).append('/').append(osVersion).append(" (").append(osInfo).append(") ");
        return builder.toString();
    }

    @Override
    public String getVersion() {
        return "2.2.1";
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[baseUriString=" + getBaseUri() + ", connected=" + isConnected()
                + ", connecting=" + isConnecting() + "]";
    }

    @Override
    public void reset() {
        // TODO: Anything to do except reset statistics?
        outboundRequests.set(0);
    }

    public long getOutboundRequestCount() {
        return outboundRequests.get();
    }

    /**
     * Notifies listeners of an event. Ignores exceptions thrown by listeners.
     *
     * @param evt the event
     */
    protected void notify(ConnectionServiceListener.Event evt) {
        boolean cont;

        // Listeners form a chain. A null listener or one that throws is skipped, returning true
        // passes the event on, and returning false stops delivery to the remaining listeners.
        for (Reference<ConnectionServiceListener> ref : listeners) {
            try {
                ConnectionServiceListener listener = ref.get();

                if (null == listener) {
                    continue;

                }
                cont = listener.onConnectionEvent(this, evt);

                if (cont) {
                    continue;

                }
            } catch (Exception e) {
                LAZY.LOG.failureInListener(e);
                continue;
            }
            break;
        }
    }

    @Override
    public void prepare(ProviderConfiguration<ConnectionServiceConfigBean> proposedNewConfig, MVMap<ProviderConfiguration<?>, Object> map,
                        Set<Object> closed) throws PlatformException {
        // Interrupts a queued or running attempt started under the old configuration before commit
        // swaps cfg in.
        if (null != tryConnectWork) {
            // cancel any pending connect attempt
            tryConnectWork.cancel(true);
            tryConnectWork = null;
        }
    }

    @Override
    public void commit(ProviderConfiguration<ConnectionServiceConfigBean> proposedNewConfig, MVMap<ProviderConfiguration<?>, Object> map,
                       Set<Object> closed) throws PlatformException {
        // Closes the service before replacing cfg, so the old connection is shut down with the
        // settings it was opened with.
        close();
        cfg = proposedNewConfig.getConfigBean();
        if (cfg.isActive() && cfg.isAutoConnect()) {
            tryConnectWork();
        }
    }

    /**
     * Since prepare only cancelled work, nothing is restored here and a cancelled attempt is not
     * rescheduled.
     */
    @Override
    public void rollback(ProviderConfiguration<ConnectionServiceConfigBean> proposedNewConfig, MVMap<ProviderConfiguration<?>, Object> map,
                         Set<Object> closed) throws PlatformException {
        // Do nothing
    }

    protected void assertIsConnection() {
        if (!isConnected() && !isConnecting()) {
            // A null cause and local=true, so the status code stays 0.
            throw new MagnetRestException("Connection is not yet established", null, true);
        }
    }

    /* (non-Javadoc)
     * @see com.priraro.connection.ConnectionService#getBaseUri()
     */
    public String getBaseUri() {
        return connectedBaseUriString;
    }

    public void postConstruct() {

    }

    public void postStarted() {
        // Built before any auto-connect, so the header exists when the first requests are made.
        this.userAgentHeader = buildUserAgentHeader();

        if (cfg.isActive() && cfg.isAutoConnect()) {
            tryConnectWork();
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    @Override
    public boolean isConnecting() {
        return preConnected;
    }

    protected void tryConnectWork() {
        if (null == netEs) {
            // Without an executor, the check and tryConnect run on the caller's thread under the
            // same lock the background path uses, so two attempts never overlap.
            synchronized (AbstractRestLikeConnectionService.this) {
                if (!isConnected() && !isConnecting()) {
                    tryConnect();
                }
            }
        } else {
            Runnable runnable = new Runnable() {

                @Override
                public void run() {
                    synchronized (AbstractRestLikeConnectionService.this) {
                        try {
                            if (!isConnected() && !isConnecting()) {
                                tryConnect();
                            }
                        } catch (Throwable e) {
                            LAZY.LOG.swallowing(e);
                            throw RuntimeException.class.isInstance(e) ? RuntimeException.class.cast(e) : new PlatformRuntimeException(e);
                        }
                    }
                }
            };
            tryConnectWork = netEs.submit(runnable);
        }
    }

    /**
     * Contact server logging in if needed
     *
     * @return {@code true} if we were able to contact the server
     */
    protected boolean initializeConnection() {
        // pingStatusServlet yields -1 when the server is unreachable. A 200 or 403 proceeds at
        // once; otherwise controllers.json is tried. For example, 404 from the status resource and
        // then 200 from controllers.json still proceeds.
        int pingResponse;
        pingResponse = pingStatusServlet();

        // we are happy with a 200 (OK) or a 403 (forbidden)
        // if we get either, then things are running and
        // we should continue with login
        boolean proceed = HTTP_STATUS_OK == pingResponse
                || HTTP_STATUS_FORBIDDEN == pingResponse || pingControllersJson();

        if (!proceed) {
            // still can't connect, it isn't reasonable to call register/log in
            // try again later
            return false;
        }
        // Returning true from here on means only that the server was reached. connected is set to
        // true solely after a successful login.
        Reference<LoginController> loginControllerRef = servicesRef.get()
                .lookup(LoginController.class, "rest", false);
        LoginController loginController = null == loginControllerRef ? null : loginControllerRef.get();

        if (null == loginController) {
            LAZY.LOG.notLoggingIn(cfg.getAuthority(), cfg.getUsername(), null);
            authenticated = false;
            notify(ConnectionServiceListener.Event.UNAUTHENTICATED);
        } else {
            // Authority, username and credential must all be non-empty, otherwise no login is
            // attempted.
            if (!PicoUtils.isStringNotEmpty(cfg.getAuthority()) || !PicoUtils.isStringNotEmpty(cfg.getUsername())
                    || !PicoUtils.isStringNotEmpty(cfg.getCredential())) {
                LAZY.LOG.noCredentials();

                authenticated = false;
                notify(ConnectionServiceListener.Event.UNAUTHENTICATED);
                return true;
            }
            LAZY.LOG.loggingIn(cfg.getAuthority(), cfg.getUsername());
            // perform an actual login
            String status = null;
            Exception err = null;
            try {
                status = loginController.login(cfg.getAuthority(), cfg.getUsername(), cfg.getCredential());
            } catch (Exception e) {
                err = e;
            }
            // An exception, INCORRECT_USERNAME_PASSWORD or UNAUTHORIZED counts as failure. Any
            // other status, including null, counts as success. On failure, listeners receive
            // BAD_CREDENTIALS from wasBadResponse and then UNAUTHENTICATED.
            if (null != err || Utils.eq(status, LoginController.LOGIN_STATUS.INCORRECT_USERNAME_PASSWORD.name())
                    || Utils.eq(status, LoginController.LOGIN_STATUS.UNAUTHORIZED.name())) {
                wasBadResponse("LoginController", HTTP_STATUS_FORBIDDEN, status, err);
                authenticated = false;
                notify(ConnectionServiceListener.Event.UNAUTHENTICATED);
                return true;
            }
            authenticated = true;
            connected = true;
            notify(ConnectionServiceListener.Event.AUTHENTICATED);
        }
        return true;
    }

    /**
     * Pings the "controllers.json" resource
     *
     * @return {@code true} if we get a response with a 200 code
     */
    private boolean pingControllersJson() {
        // The request is released in finally whether execution succeeds or fails, and any
        // exception means false.
        GetRequest statusGet = buildGet(CONTROLLERS_JSON);
        Response response = null;
        try {
            response = statusGet.execute();
            return HTTP_STATUS_OK == response.getStatusCode();
        } catch (Exception e) {
            // this is okay, we simply couldn't reach the server
            return false;
        } finally {
            statusGet.release();
        }
    }

    /**
     * Retrieves the {@code _magnet_server_info} resource
     *
     * @return the response code, or -1 if some kind of failure occurs, (e.g. connection exception)
     */
    private int pingStatusServlet() {
        // The status code is read from the Response object after the request has been released in
        // finally.
        GetRequest statusGet = buildRootGet("_magnet_server_info");
        Response response = null;
        try {
            response = statusGet.execute();
        } catch (Exception e) {
            // this is okay, we simply couldn't reach the server
            return -1;
        } finally {
            statusGet.release();
        }
        return response.getStatusCode();
    }

    /**
     * A non-200 answer gives false. A schema the factory cannot turn into a controller is logged
     * and skipped. Each created controller is registered under the alias "rest" with its schema's
     * interface class name as its single contract. Any other exception becomes a
     * PlatformRuntimeException.
     */
    private boolean registerControllersFromRemoteSchema() {
        try {
            // then we get the controllers.json file from the server we're trying to
            // connect
            GetRequest controllerGet = buildGet(CONTROLLERS_JSON);
            Response response = controllerGet.execute();
            if (wasBadResponse(CONTROLLERS_JSON, response)) {
                return false;
            }

            // unwrap the controller schemas from the http response
            ControllerSchemaSet controllerSchemas = response.unwrap(ControllerSchemaSet.class);

            // then we create Controllers from those schemas and register them
            List<String> aliases = Collections.singletonList("rest");
            ServicesWriteable services = servicesRef.get();
            assert null != services;
            Reference<ConnectionManager> connMgr = services.lookup(ConnectionManager.class, null, "rest", false);
            for (ControllerSchema schema : controllerSchemas) {
                Controller controller;
                try {
                    controller = controllerFactory.getController(schema, this, connMgr.get());
                } catch (Exception e) {
                    LAZY.LOG.unableToRegisterControllerFor(schema.getInterfaceClassName());
                    continue;
                }
                Set<String> contracts = new HashSet<String>(1);
                contracts.add(schema.getInterfaceClassName());

                LAZY.LOG.registeringRemoteController(schema.getInterfaceClassName());
                Reference<?> registered = services.register(controller, null, aliases, contracts, null, true,
                        Integer.valueOf(5), false, Boolean.valueOf(true));
                registeredControllers.add(services.getRegisteredService(registered));

                LAZY.LOG.registeredRemoteController(registered, Integer.toString(System.identityHashCode(registered)));
            }
            return true;
        } catch (Exception e) {
            // unable to acquire controller schema
            LAZY.LOG.restUnableToAcquireControllerData(e);
            throw new PlatformRuntimeException("Unable to acquire rest controller data", e);
        }
    }

    /**
     * Any status other than 200 counts as bad; a 403 also clears authentication through the other
     * overload.
     */
    protected boolean wasBadResponse(String action, Response response) {
        int sc = response.getStatusCode();
        if (HTTP_STATUS_OK != sc) {
            wasBadResponse(action, sc, response.getStatusReasonPhrase(), null);
            return true;
        }
        return false;
    }

    protected void wasBadResponse(String action, int sc, String htmlResponse, Exception cause) {
        LAZY.LOG.badResponse(action, sc, htmlResponse, cause);
        // Only 403 changes state: it marks the service unauthenticated and emits BAD_CREDENTIALS.
        // Other codes are only logged.
        if (HTTP_STATUS_FORBIDDEN == sc) {
            authenticated = false;
            notify(ConnectionServiceListener.Event.BAD_CREDENTIALS);
        }
    }

    /**
     * With no pending work, tryConnect runs directly on the caller's thread and any Future it
     * leaves in tryConnectWork is picked up afterwards. A null result means there is nothing to
     * wait for.
     */
    protected Future<?> initConnect() {
        Future<?> work = tryConnectWork;
        if (null == work) {
            tryConnect();
            work = tryConnectWork;

            assert null != work || isConnected();
        }
        return work;
    }

    @Override
    public boolean connect() {
        // Waits without limit. Failures of the attempt are logged and swallowed, so the result is
        // just the connected flag afterwards.
        Future<?> work = initConnect();
        if (null != work) {
            try {
                work.get();
            } catch (Exception e) {
                LAZY.LOG.swallowing(e);
            }
        }
        return isConnected();
    }

    @Override
    public boolean connect(long timeout, TimeUnit unit) {
        // A timeout is swallowed as well: this returns the current connected flag while a
        // background attempt may still be running.
        Future<?> work = initConnect();
        if (null != work) {
            try {
                work.get(timeout, unit);
            } catch (Exception e) {
                LAZY.LOG.swallowing(e);
            }
        }
        return isConnected();
    }
}
