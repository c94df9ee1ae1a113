package com.priraro.async;

import com.priraro.inject.Contract;

/**
 * Clients should implement this interface for them to be called upon a
 * particular asynchronous operation's state change. Update events are
 * received on a non-UI thread.
 *
 * Classes should be registered before the framework is started so they are
 * discovered during initialization process and instantiated when needed
 */
@Contract
public interface StateListener {

    /**
     * Synchronous call back method, this method gets a call from a
     * background thread. Please don't make any network or blocking
     * calls. Any code that is running inside of this API will block
     * other operations.
     */
    void onStateChanged(Call<?> call);
}
