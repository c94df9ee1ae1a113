package com.priraro.async;

import com.priraro.inject.Contract;

/**
 * This interface should be implemented by clients wishing to restrict
 * the execution of their asynchronous operations defined through
 * {@linkplain AsyncCallOptions#setConstraint(Class)}. Implementations
 * should be instances of services and must be registered with the system
 * so they are discovered and initialized during system's initialization.
 */

@Contract
public interface Constraint {

    /**
     * Returning false keeps a constrained operation from executing at that moment.
     */
    boolean isAllowed();

}
