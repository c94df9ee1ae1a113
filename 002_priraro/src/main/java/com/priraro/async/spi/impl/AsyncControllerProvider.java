/*
 * Builds async proxies for controller contracts: the injection context names an AsyncController
 * subtype, whose one supported target is the synchronous Controller type it mirrors. Each call on
 * the proxy drops a trailing Options argument and converts it with toOptions, using the
 * connectivity state from isOffline at the time of that call. It then calls the same-named method
 * with the remaining arguments on a controller prepared by the AsyncManager. The proxy returns
 * whatever enqueue gives back for that prepared controller and the converted options. The
 * AsyncManager and the optional ConnectionManager are shared by every proxy this singleton
 * creates.
 */
package com.priraro.async.spi.impl;

import com.priraro.async.AsyncController;
import com.priraro.async.Options;
import com.priraro.async.impl.AsyncCallOptionsImpl;
import com.priraro.async.impl.ReliableCallOptionsImpl;
import com.priraro.async.spi.AsyncManager;
import com.priraro.async.spi.AsyncRequest;
import com.priraro.common.SimpleReference;
import com.priraro.common.api.Reference;
import com.priraro.common.api.SupportedTargets;
import com.priraro.config.common.PicoProviderHelper;
import com.priraro.connection.spi.ConnectionManager;
import com.priraro.controller.spi.Controller;
import com.priraro.inject.ContextualDependency;
import com.priraro.inject.ContextualProvider;
import com.priraro.inject.Optional;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@SupportedTargets(value = { AsyncController.class })
public class AsyncControllerProvider<T extends AsyncController<?>> implements ContextualProvider<T> {
    // The manager is read through get() on each use rather than being held directly.
    @Inject
    private Reference<AsyncManager> mAsyncMgrRef;

    // May be null when no ConnectionManager is bound; isOffline treats that case as online unless
    // connectionManagerRequired is set.
    @Inject @Optional private ConnectionManager connMgr;
    // Only ever switched on, by setConnectionManagerRequired; once set, a missing
    // ConnectionManager counts as offline.
    private boolean connectionManagerRequired;

    // The form without a context always returns null, so getProvider and callers must go through
    // get(ContextualDependency) to obtain a proxy.
    @Override
    public T get() {
        return null;
    }

    @Override
    public T get(ContextualDependency ipCtx) {
        @SuppressWarnings("unchecked")
        Class<T> controllerType = (Class<T>) ipCtx.getContractNeeded();
        // These checks run only with assertions enabled; without them, a type with several
        // supported targets silently uses whichever one the set's iterator yields first.
        assert AsyncController.class.isAssignableFrom(controllerType);
        Set<Class<?>> targets = PicoProviderHelper.getInstance().supportedTargetsOf(controllerType);
        assert 1 == targets.size();
        Class<? extends Controller> syncControllerType = (Class<? extends Controller>) targets.iterator().next();

        assert Controller.class.isAssignableFrom(syncControllerType);

        String name = ipCtx.getName();
        AsyncProxy handler = new AsyncProxy(syncControllerType, name);
        // The proxy implements only the requested contract and is loaded by this provider's class
        // loader, so that loader must be able to see controllerType.
        return (T) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { controllerType }, handler);
    }

    @Override
    public Reference<?> getProvider(ContextualDependency ipCtx) {
        T ac = get(ipCtx);
        // A null from get(ipCtx) becomes a null reference instead of a reference wrapping null.
        return null == ac ? null : new SimpleReference<T>(ac);
    }

    @SuppressWarnings(value = "unchecked")
    public AsyncManager.Options toOptions(Options options, boolean isOffline) {
        AsyncManager.Options convertedOptions = mAsyncMgrRef.get().createOptions();
        // A missing options argument means default async (non-reliable) behaviour rather than an
        // error.
        if (null == options) {
            options = AsyncCallOptionsImpl.create();
        }
        if (AsyncCallOptionsImpl.class.isInstance(options)) {
            AsyncCallOptionsImpl callOptions = AsyncCallOptionsImpl.class.cast(options);
            // Async calls turn off both reliable flags and use a transient listener, and they have
            // no request timeout, which is why null is passed for it below.
            convertedOptions.failFastOnConstraintNotAllowed(true);
            convertedOptions.reliableOperations(false);
            convertedOptions.reliableCaching(false);
            convertedOptions.constraint(callOptions.getConstraint());
            convertedOptions.token(callOptions.getToken());
            convertedOptions.transientListener(callOptions.getStateListener());
            Boolean useCacheIfOffline = callOptions.useCacheIfOffline();
            boolean ignoreCacheAgeIfOffline = callOptions.ignoreCacheAgeIfOffline();
            Long cacheAgeInMillis = callOptions.getCacheAgeInMillis();

            applyCacheSettings(convertedOptions, isOffline, useCacheIfOffline, ignoreCacheAgeIfOffline, cacheAgeInMillis, null);
        } else if (ReliableCallOptionsImpl.class.isInstance(options)) {
            ReliableCallOptionsImpl callOptions = ReliableCallOptionsImpl.class.cast(options);
            // Reliable calls add a queue name, a regular listener and their own request timeout.
            convertedOptions.reliable(true);
            convertedOptions.constraint(callOptions.getConstraint());
            convertedOptions.token(callOptions.getToken());
            convertedOptions.queueName(callOptions.getQueueName());
            convertedOptions.listener(callOptions.getStateListener());
            Boolean useCacheIfOffline = callOptions.useCacheIfOffline();
            boolean ignoreCacheAgeIfOffline = callOptions.ignoreCacheAgeIfOffline();
            Long cacheAgeInMillis = callOptions.getCacheAgeInMillis();
            Long requestTimeoutInMillis = callOptions.getRequestTimeoutInMillis();
            applyCacheSettings(convertedOptions, isOffline, useCacheIfOffline, ignoreCacheAgeIfOffline, cacheAgeInMillis, requestTimeoutInMillis);
        } else {
            // Only the two implementation classes are understood; any other Options implementation
            // fails here before anything is enqueued.
            throw new IllegalArgumentException("unknown options: " + options);
        }
        return convertedOptions;
    }

    protected void applyCacheSettings(AsyncManager.Options convertedOptions,
                                      boolean isOffline,
                                      Boolean useCacheIfOffline,
                                      boolean ignoreCacheAgeIfOffline,
                                      Long cacheAgeInMillis,
                                      Long requestTimeoutInMillis) {
        // Offline example: with useCacheIfOffline TRUE, ignoreCacheAgeIfOffline false and
        // cacheAgeInMillis 5000, the result timeout is -1 and cached values up to 5000 ms old are
        // accepted. With ignoreCacheAgeIfOffline true, any age up to Long.MAX_VALUE is accepted.
        if (isOffline) {
            // A null request timeout becomes -1 ms while offline, whereas when online the timeout
            // is left unset.
            if (null == requestTimeoutInMillis) {
                convertedOptions.requestTimeout(-1L, TimeUnit.MILLISECONDS);
            } else {
                convertedOptions.requestTimeout(requestTimeoutInMillis, TimeUnit.MILLISECONDS);
            }
            // Null and FALSE give the same outcome here: no cached value is accepted.
            if (null == useCacheIfOffline) {
                convertedOptions.resultTimeout(-1L, TimeUnit.MILLISECONDS);
                convertedOptions.acceptCachedValue(false);
            } else if (useCacheIfOffline) {
                convertedOptions.resultTimeout(-1L, TimeUnit.MILLISECONDS);

                // Callers must supply a cache age whenever useCacheIfOffline is non-null; a null
                // here would fail when it is unboxed just below.
                assert null != cacheAgeInMillis;
                if (isOffline && ignoreCacheAgeIfOffline) {
                    convertedOptions.acceptCachedValueToAge(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
                } else {
                    convertedOptions.acceptCachedValueToAge(cacheAgeInMillis, TimeUnit.MILLISECONDS);
                }
            } else {
                convertedOptions.resultTimeout(-1L, TimeUnit.MILLISECONDS);
                convertedOptions.acceptCachedValue(false);
            }
        } else {
            // When online, any non-null useCacheIfOffline, TRUE or FALSE, enables cached values up
            // to cacheAgeInMillis. Because isOffline is false in this branch, the Long.MAX_VALUE
            // case cannot be reached.
            if (null != requestTimeoutInMillis) {
                convertedOptions.requestTimeout(requestTimeoutInMillis,
                        TimeUnit.MILLISECONDS);
            }
            if (null == useCacheIfOffline) {
                convertedOptions.acceptCachedValue(false);
            } else {
                assert null != cacheAgeInMillis;
                if (isOffline && ignoreCacheAgeIfOffline) {
                    convertedOptions.acceptCachedValueToAge(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
                } else {
                    convertedOptions.acceptCachedValueToAge(cacheAgeInMillis, TimeUnit.MILLISECONDS);
                }
            }
        }
    }

    // The result is computed on each call, so every proxy invocation samples connectivity afresh.
    public boolean isOffline() {
        return (this.connectionManagerRequired && null == this.connMgr) ||
                (null != this.connMgr && !this.connMgr.isOnline());
    }

    public void setConnectionManagerRequired() {
        this.connectionManagerRequired = true;
    }

    private class AsyncProxy implements InvocationHandler {
        private final Class<? extends Controller> syncControllerType;
        private final String name;

        public AsyncProxy(Class<? extends Controller> syncControllerType, String name) {
            this.syncControllerType = syncControllerType;
            this.name = name;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // The handler holds the target sync type and the injection name, so each proxy
            // prepares controllers under the name it was injected with.
            Class<?> c = method.getDeclaringClass();
            // equals compares proxy identity; hashCode and toString run on the handler itself.
            if (Object.class == c) {
                if ("equals".equals(method.getName())) {
                    return proxy == args[0];
                }
                return method.invoke(this, args);
            }

            // copy args and convert options arguments

            Class<?>[] paramTypes = method.getParameterTypes();
            // The trailing Options parameter is recognised only when its declared type is exactly
            // Options, not a subtype. For a method with no parameters, len starts at -1; the
            // length check stops args from being indexed, and len is then reset to 0.
            int len = paramTypes.length - 1;
            boolean hasOptions = paramTypes.length > 0 && Options.class == paramTypes[len];
            AsyncManager.Options options;
            if (hasOptions) {
                options = toOptions((Options) args[len], isOffline());
            } else {
                len = paramTypes.length;
                options = toOptions(null, isOffline());
            }

            // Example: a proxy method fetch(String, Options) looks up fetch(String) on the sync
            // type, passing only the first argument. If no such public method exists, getMethod
            // throws NoSuchMethodException.
            Class<?>[] syncParamTypes = new Class<?>[len];
            Object[] syncParams = new Object[len];
            for (int i = 0; i < len; i++) {
                syncParamTypes[i] = paramTypes[i];
                syncParams[i] = args[i];
            }

            Method syncMethod = syncControllerType.getMethod(method.getName(), syncParamTypes);
            AsyncManager asyncManager = mAsyncMgrRef.get();
            // The sync method is invoked on the prepared controller before it is enqueued, so the
            // arguments are applied to that instance first.
            Controller preparedController = asyncManager.prepare(syncControllerType, name);
            syncMethod.invoke(preparedController, syncParams);
            return asyncManager.enqueue(preparedController, options);
        }
    }
}
