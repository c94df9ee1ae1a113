package com.priraro.core.api;

import com.priraro.common.api.Reference;
import com.priraro.inject.Contract;

/**
 * Fills the injectable members of objects.
 */
@Contract
public interface Injector {

    /** Injects a target built with new. */
    void inject(Object target);

    /**
     * Injects the instance, or, when it is null, a new instance of the type.
     *
     * @param instance     the target, or null
     * @param registration the registration the target belongs to, or null
     * @param type         the type to build when instance is null
     * @return the injected instance
     */
    <T> T inject(T instance, Reference<?> registration, Class<T> type);
}
