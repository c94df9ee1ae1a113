package com.priraro.concurrent;

import com.priraro.inject.Contract;

/**
 * Hands a command to the UI thread of the platform, where there is one.
 */
@Contract
public interface RunOnUiThread {

    /**
     * Queues the command for the UI thread; it may run after this call returns.
     */
    void run(Runnable command);
}
