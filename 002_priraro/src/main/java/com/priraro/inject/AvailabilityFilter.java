package com.priraro.inject;

/**
 * Decides whether a service named by {@link AvailabilityConstraint} may be used.
 */
public interface AvailabilityFilter {

    boolean isAllowed(Class<?> contract);
}
