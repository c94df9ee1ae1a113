package com.priraro.spi;

/**
 * An invocation seen by a {@link ServiceInterceptor}.
 */
public interface InterceptorInvocationContext<T> extends InvocationContext<T> {

    /** Runs the invocation; afterwards its outcome is {@link #getResultEvent()}. */
    Object proceed() throws Throwable;

    ProviderEvent getResultEvent();
}
