package com.priraro.spi;

import com.priraro.context.api.Context;

import java.lang.reflect.Method;

/**
 * One invocation on a service of contract T.
 */
public interface InvocationContext<T> {

    /** The contract invoked. */
    Class<?> getTarget();

    Context getContext();

    Method getMethod();

    Object[] getParameters();
}
