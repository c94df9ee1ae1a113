package com.priraro.config.common;

import java.util.Collection;

/**
 * Finds the implementations listed for a contract in descriptors named
 * {@code qualifier + contractName}.
 */
public interface ServiceFinder {

    /** The descriptor folder of the kernel. */
    String SERVICES_QUALIFIER = "META-INF/services/";

    /** Whether the results come in the order they must be used; otherwise the kernel ranks them. */
    boolean isOrderingHandled();

    /**
     * @return the implementation classes, or null when nothing can be resolved
     */
    Collection<Class<?>> resolve(String qualifier, String serviceContractName);

    /**
     * @return the descriptor lines (class names), or null when nothing can be resolved
     */
    Collection<String> resolveResources(String qualifier, String serviceContractName);
}
