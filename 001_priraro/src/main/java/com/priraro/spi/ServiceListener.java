package com.priraro.spi;

import java.util.Set;

/**
 * Told of the outcome of calls to services of contract T.
 */
public interface ServiceListener<T> extends PlatformProvider {

    void onResultEvent(InvocationContext<T> iCtx, ProviderEvent evt);

    /** The contracts listened to; null to use {@code @SupportedTargets}. */
    Set<Class<?>> getSupportedTargets();
}
