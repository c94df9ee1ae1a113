package com.priraro.concurrent.asynctask;

import com.priraro.concurrent.asynctask.spi.AsyncTaskWorkProvider;

import javax.inject.Inject;

/**
 * A platform-neutral task with the phases of an Android AsyncTask. {@link #execute(Object...)}
 * hands it to the injected {@link AsyncTaskWorkProvider}, which calls the phases on its executors.
 *
 * @param <I> the parameter type
 * @param <P> the progress type
 * @param <V> the result type
 */
public abstract class AsyncTask<I, P, V> {
    @Inject
    private AsyncTaskWorkProvider provider;

    /**
     * The background work.
     */
    public abstract V doInBackground(I... params);

    /**
     * Called before the background work starts.
     */
    public void onPreExecute() {
    }

    /**
     * Called with the progress that {@link #publishProgress(Object...)} delivers.
     */
    public void onProgressUpdate(P... values) {
    }

    /**
     * Called with the result once the background work has finished, unless it was cancelled.
     */
    public void onPostExecute(V result) {
    }

    /**
     * Called when the work was cancelled; by default calls {@link #onCancelled()}.
     */
    public void onCancelled(V result) {
        onCancelled();
    }

    /**
     * Called when the work was cancelled.
     */
    public void onCancelled() {
    }

    /**
     * Delivers progress to {@link #onProgressUpdate(Object...)}. The providers call it on their UI
     * executor when the work publishes progress.
     */
    public void publishProgress(P... values) {
        onProgressUpdate(values);
    }

    /**
     * Starts this task through the injected provider.
     *
     * @return this task
     */
    public AsyncTask<I, P, V> execute(I... params) {
        if (null == provider) {
            throw new IllegalStateException("no AsyncTaskWorkProvider was injected");
        }
        provider.execute(this, params);
        return this;
    }
}
