package com.priraro.core.api;

/**
 * Called by the kernel once a service is injected.
 */
public interface PostConstruct {

    void postConstruct();
}
