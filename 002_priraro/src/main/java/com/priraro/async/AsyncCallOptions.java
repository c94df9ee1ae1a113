package com.priraro.async;

import com.priraro.async.impl.AsyncCallOptionsImpl;
import com.priraro.inject.Contract;

import java.util.concurrent.TimeUnit;

/**
 * This class encapsulates attributes that can be described for an asynchronous operation.
 *
 * Instances of this class should be obtained through `create` method:
 * {@code
 * ? controller = ...;
 * AsyncController<?> wrapped = controller.getAsync();
 * wrapped.setAsyncOptions(AsyncCallOptions.create().setToken("sometoken").setCacheAge(5, TimeUnit.MILLISECONDS, false));
 * }
 */
@Contract
public abstract class AsyncCallOptions implements Options {

    /**
     * This is the only way to get an instance. Each call returns a new, independent options
     * object.
     */
    public static AsyncCallOptions create() {
        return new AsyncCallOptionsImpl();
    }

    /**
     * Protected so that subclasses can exist while callers go through create().
     */
    protected AsyncCallOptions() { /* to be instantiated via create() only */ }

    public abstract AsyncCallOptions setConstraint(Class<? extends Constraint> constraint);

    public abstract AsyncCallOptions setCacheAge(long age, TimeUnit unit, boolean ignoreCacheAgeIfOffline);

    public abstract AsyncCallOptions setToken(String token);

    public abstract AsyncCallOptions setStateListener(StateListener listener);

}
