package com.priraro.core.api;

/**
 * Called by the kernel when the platform stops.
 */
public interface PreDestroy {

    void preDestroy();
}
