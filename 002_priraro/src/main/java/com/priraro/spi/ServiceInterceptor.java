package com.priraro.spi;

import java.util.Set;

/**
 * Around-advice on calls to services of contract T.
 */
public interface ServiceInterceptor<T> extends PlatformProvider {

    Object intercept(InterceptorInvocationContext<T> ctx) throws Throwable;

    /** The contracts intercepted; null to use {@code @SupportedTargets}. */
    Set<Class<?>> getSupportedTargets();
}
