package com.priraro.concurrent.asynctask;

import com.priraro.concurrent.asynctask.spi.AsyncTaskWork;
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

    private AsyncTaskWork<P, V, V> work;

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
     * Called with the progress that {@link #publishProgress(Object...)} sends.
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
     * Called from the background work: the progress goes through the running work to
     * {@link #onProgressUpdate(Object...)} on the provider's UI side. A task that
     * {@link #execute(Object...)} did not start, or whose work runs inline in it, gets the
     * callback on the calling thread.
     */
    public void publishProgress(P... values) {
        AsyncTaskWork<P, V, V> running;
        synchronized (this) {
            running = work;
        }
        if (null == running) {
            onProgressUpdate(values);
        } else {
            running.publishProgress(values);
        }
    }

    /**
     * Starts this task through the injected provider.
     *
     * @return this task
     */
    public synchronized AsyncTask<I, P, V> execute(I... params) {
        if (null == provider) {
            throw new IllegalStateException("no AsyncTaskWorkProvider was injected");
        }
        // Held until the work is known, so progress published at once waits for it.
        work = provider.execute(this, params);
        return this;
    }
}
