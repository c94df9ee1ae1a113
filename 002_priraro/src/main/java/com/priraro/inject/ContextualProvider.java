package com.priraro.inject;

import com.priraro.common.api.Reference;

import javax.inject.Provider;

/**
 * Provider whose value depends on the injection point. A null answer means the provider does not
 * serve that dependency.
 */
public interface ContextualProvider<T> extends Provider<T> {

    Object get(ContextualDependency ipCtx);

    /** A reference for deferred injection, or null when not served. */
    Reference<?> getProvider(ContextualDependency ipCtx);
}
