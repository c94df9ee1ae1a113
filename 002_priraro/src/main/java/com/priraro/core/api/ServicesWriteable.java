package com.priraro.core.api;

import com.priraro.common.api.Reference;
import com.priraro.common.api.Releaseable;
import com.priraro.inject.Contract;

import java.util.List;
import java.util.Set;

/**
 * Registry that also accepts registrations.
 */
@Contract
public interface ServicesWriteable extends Services {

    /** Registers an instance under its own contracts. */
    Reference<?> register(Object service);

    /**
     * Registers an instance.
     *
     * @param service       the instance
     * @param name          registration name, or null
     * @param aliases       aliases, or null
     * @param contractNames contract class names, or null for the instance's own contracts
     * @param qualifiers    qualifiers, or null
     * @param active        whether the registration starts active
     * @param rank          rank, or null for {@code @ServiceRank} of the class
     * @param weak          true to hold the instance weakly (short-lived hosts)
     * @param remote        whether the instance stands for a remote service
     * @return the registration
     */
    Reference<?> register(Object service, String name, List<String> aliases, Set<String> contractNames,
                          Set<String> qualifiers, boolean active, Integer rank, boolean weak, Boolean remote);

    /** The registration behind a reference, or null. */
    Releaseable getRegisteredService(Reference<?> registration);

    /** Injects an instance built outside the kernel. */
    void initialize(Object instance);

    /** All matches, best first. */
    <T> List<Reference<T>> lookup(Class<T> contract);

    /** Like {@link #lookup(Class, String, boolean)}, also narrowed by alias. */
    <T> Reference<T> lookup(Class<T> contract, String name, String alias, boolean required);
}
