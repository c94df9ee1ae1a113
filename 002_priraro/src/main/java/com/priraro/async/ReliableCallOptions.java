package com.priraro.async;

import com.priraro.async.impl.ReliableCallOptionsImpl;
import com.priraro.inject.Contract;

import java.util.concurrent.TimeUnit;

/**
 * This class encapsulates attributes that can be described for a reliable
 * asynchronous operation.
 *
 * Instances of this class should be obtained through the {@link #create()} method:
 * {@code
 * ? controller = ...;
 * AsyncController<?> wrapped = controller.getAsync();
 * wrapped.setReliableCallOptions(ReliableCallOptions.create().setToken("sometoken").setCacheAge(5, TimeUnit.MILLISECONDS, false));
 * }
 */
@Contract
public abstract class ReliableCallOptions implements Options {

    /**
     * Queue name for callers that don't choose their own queue.
     */
    public static final String DEFAULT_QUEUE = "default-queue";

    protected ReliableCallOptions() { /* to be instantiated via create() only */ }

    /**
     * Each call returns a new, independent options object. The constructor is protected.
     */
    public static ReliableCallOptions create() {
        return new ReliableCallOptionsImpl();
    }

    public abstract ReliableCallOptions setQueueName(final String name);

    public abstract ReliableCallOptions setCallTimeout(long timeout, TimeUnit unit);

    /** marks the operation to be executed ONLY when the provided constraint
     * allows it. */
    public abstract ReliableCallOptions setConstraint(Class<? extends Constraint> constraint);

    public abstract ReliableCallOptions setCacheAge(long age, TimeUnit unit, boolean ignoreCacheAgeIfOffline);

    public abstract ReliableCallOptions setToken(String token);

    /**
     * Unlike AsyncCallOptions, this takes a listener class rather than an instance. The framework
     * instantiates the listener when it is needed.
     */
    public abstract ReliableCallOptions setStateListener(Class<? extends StateListener> listener);
}
