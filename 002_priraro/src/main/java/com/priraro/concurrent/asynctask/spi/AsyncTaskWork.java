package com.priraro.concurrent.asynctask.spi;

import java.util.concurrent.Future;

/**
 * The running work of an {@link com.priraro.concurrent.asynctask.AsyncTask}.
 *
 * @param <P> the progress type
 * @param <V> the result type of the task
 * @param <X> the value of the future (the providers use the task's result)
 */
public interface AsyncTaskWork<P, V, X> extends Future<X> {

    /**
     * Sends progress to the task's progress callback, on the UI side where there is one.
     */
    void publishProgress(P... values);
}
