/*
 * Manages asynchronous calls as a whole: finding and cancelling pending calls, optionally per
 * named queue, lookup by id, cache clearing, reset and running.
 */
package com.priraro.async;

import com.priraro.inject.Contract;

import java.util.Collection;

@Contract
public interface CallManager {

    void clearCache();

    void cancelAllPendingCalls();

    void cancelAllPendingCalls(final String queueName);

    Collection<Call<?>> getAllPendingCalls();

    Collection<Call<?>> getAllPendingCalls(final String queueName);

    <T> Call<T> getCall(final String id);

    void reset();

    void run();
}
