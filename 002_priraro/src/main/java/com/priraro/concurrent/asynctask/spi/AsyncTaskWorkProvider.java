package com.priraro.concurrent.asynctask.spi;

import com.priraro.concurrent.asynctask.AsyncTask;
import com.priraro.inject.Contract;

/**
 * Runs an {@link AsyncTask}: its pre- and post-execute callbacks on the UI side and its
 * background work on a worker, as far as the platform has them.
 */
@Contract
public interface AsyncTaskWorkProvider {

    /**
     * Starts the task with the given parameters and returns its running work.
     */
    <I, P, V> AsyncTaskWork<P, V, V> execute(AsyncTask<I, P, V> task, I... params);

    /**
     * True when the callbacks run on a UI executor rather than the calling thread.
     */
    boolean isUsingUiThread();

    /**
     * True when the background work runs on a worker rather than inline.
     */
    boolean isUsingWorkerThread();
}
