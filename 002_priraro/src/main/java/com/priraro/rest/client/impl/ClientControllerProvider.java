package com.priraro.rest.client.impl;

import com.priraro.common.PicoUtils;
import com.priraro.common.api.Reference;
import com.priraro.common.api.SupportedTargets;
import com.priraro.connection.restlike.MagnetRestLikeConnectionService;
import com.priraro.connection.spi.ConnectionManager;
import com.priraro.controller.spi.Controller;
import com.priraro.inject.ContextualDependency;
import com.priraro.inject.ContextualProvider;
import com.priraro.inject.NamedAlias;
import com.priraro.inject.ServiceRank;
import com.priraro.rest.client.api.ControllerFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@ServiceRank(4)
@SupportedTargets({Controller.class})
@NamedAlias("rest")
/**
 * This provider works in concert with the com.priraro.connection package to return Controller instances
 * that have 'rest' named equality.
 *
 */
public class ClientControllerProvider<T extends Controller> implements ContextualProvider<T> {

    @Inject
    private Reference<ControllerFactory> controllerFactoryReference;
    @Inject
    private Reference<MagnetRestLikeConnectionService> connectionService;
    @Inject
    @NamedAlias({"rest", ""})
    private Reference<ConnectionManager> connMgrRef;

    // Without an injection context no contract type is known, so this always returns null.
    @Override
    public T get() {
        return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T get(final ContextualDependency ipCtx) {
        Class<T> controllerType = (Class<T>) ipCtx.getContractNeeded();
        assert (Controller.class.isAssignableFrom(controllerType));

        String name = ipCtx.getName();
        // Lookups under any name other than "rest" get null from this provider.
        if (!PicoUtils.eq("rest", name)) {
            // only 'rest' named lookups are served by this provider
            AbstractRestLikeConnectionService.LAZY.LOG.returningNullController(controllerType.getSimpleName(),
                    "not rest: " + name);
            return null;
        }

        // A bound connection manager decides online state, except while the connection service is
        // connecting (its login runs then). Only when none is bound does the connection service's
        // connected-or-connecting state count. The possibly null manager is then passed on to the
        // factory.
        ConnectionManager connMgr = connMgrRef.get();
        if (null != connMgr) {
            if (!connMgr.isOnline() && !connectionService.get().isConnecting()) {
                AbstractRestLikeConnectionService.LAZY.LOG.returningNullController(controllerType.getSimpleName(),
                        ConnectionManager.class.getSimpleName() + " reports not online");
                return null;
            }
        } else {
            // no connection manager, then check to see if our network connection is online
            MagnetRestLikeConnectionService resolvedConnection = connectionService.get();
            if (!resolvedConnection.isConnected() && !resolvedConnection.isConnecting()) {
                AbstractRestLikeConnectionService.LAZY.LOG.returningNullController(controllerType.getSimpleName(),
                        MagnetRestLikeConnectionService.class.getSimpleName() + " reports not online");
                return null;
            }
        }

        // our connection is online, then build
        return controllerFactoryReference.get().getController(controllerType, connectionService.get(), connMgr);
    }

    @Override
    public Reference<?> getProvider(final ContextualDependency ipCtx) {
        // Deferred reference: each get() reruns the name and online checks, so it can return null
        // at one call and a controller at another.
        return new Reference<T>() {
            @Override
            public Class<?> getType() {
                return (Class<?>) ipCtx.getContractNeeded();
            }

            @Override
            public T get() {
                return ClientControllerProvider.this.get(ipCtx);
            }
        };
    }
}
