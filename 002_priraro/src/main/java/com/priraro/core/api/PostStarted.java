package com.priraro.core.api;

/**
 * Called by the kernel once the platform has started; services listed under this contract are created at start.
 */
public interface PostStarted {

    void postStarted();
}
