package com.priraro.core.api;

import com.priraro.common.api.Reference;
import com.priraro.inject.Contract;

import java.util.Set;

/**
 * Read view of the service registry.
 */
@Contract
public interface Services {

    /**
     * The best service of the named contract, narrowed by name or alias when non-null.
     * Throws when nothing matches.
     */
    Object lookup(String contractName, String nameOrAlias);

    /**
     * One reference to the best match, or null when none; with required true a missing service
     * throws instead.
     */
    <T> Reference<T> lookup(Class<T> contract, String name, boolean required);

    /** The best-ranked instance, or null. */
    <T> T lookupFirst(Class<T> contract);

    /** Builds (does not throw) the error for a required dependency that was not found. */
    RuntimeException wasExpectedToBeFound(String contractName, Set<String> qualifiers, String name, Throwable cause);
}
