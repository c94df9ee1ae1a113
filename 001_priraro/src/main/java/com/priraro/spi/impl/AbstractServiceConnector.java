package com.priraro.spi.impl;

import com.priraro.spi.InvocationContext;
import com.priraro.spi.PlatformProvider;

/**
 * Base class of service connectors of contract T.
 */
public abstract class AbstractServiceConnector<T> implements PlatformProvider {

    protected AbstractServiceConnector() {
    }

    /**
     * The service that serves the given invocation, or null to decline it.
     */
    public abstract T getTarget(InvocationContext<T> ctx);
}
