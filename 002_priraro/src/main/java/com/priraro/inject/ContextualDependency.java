package com.priraro.inject;

import java.lang.reflect.Type;

/**
 * The dependency a {@link ContextualProvider} is asked to serve.
 */
public interface ContextualDependency {

    Type getContractNeeded();

    /** Full generic type, or null when the contract class suffices. */
    Type getGenericContractNeeded();

    /** The name asked for, or null. */
    String getName();
}
