package com.priraro.core.api;

import java.util.List;

/**
 * Metadata of one registration.
 */
public interface ServiceInfo {

    /** False once released. */
    boolean exists();

    /** The aliases the service can be looked up by. */
    List<String> getNameAliases();

    /** False once released, or when a weakly held instance is gone. */
    boolean isActive();
}
