/*
 * Runs an AsyncTask lifecycle across two optional executors. onPreExecute runs on the UI executor
 * and is waited for, or runs inline when there is no UI executor. doInBackground runs inside a
 * FutureTask subclass on the worker executor, or inline when there is none. Progress and
 * post-execute callbacks go to the UI executor when one is present. postConstruct records the
 * injected executors so that reset can undo later setter changes.
 */
package com.priraro.concurrent.asynctask.impl;

import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.api.Resetable;
import com.priraro.concurrent.asynctask.AsyncTask;
import com.priraro.concurrent.asynctask.spi.AsyncTaskWork;
import com.priraro.concurrent.asynctask.spi.AsyncTaskWorkProvider;
import com.priraro.core.api.PostConstruct;
import com.priraro.inject.NamedAlias;
import com.priraro.inject.Optional;
import com.priraro.inject.ServiceRank;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@ServiceRank(4)
public class ServerAsyncTaskProvider implements AsyncTaskWorkProvider, Resetable, PostConstruct {
    @Inject @NamedAlias(value={"ui", "ui"}) @Optional
    private ExecutorService uiEs; // The (UI) Executor service to be used to execute callback

    private ExecutorService origUiEs;

    @Inject @NamedAlias(value={"multi", ""}) @Optional
    private Executor workerEs; // The executor where the work is executed

    private Executor origWorkerEs;

    /**
     * These setters are package-private; setting an executor to null switches that stage to run in
     * the calling thread.
     */
    void setUiExecutorService( ExecutorService es ) {
        this.uiEs = es;
    }

    void setWorkerExecutorService( Executor es ) {
        this.workerEs = es;
    }

    /**
     * This must run after injection, because reset restores exactly the executors that were seen
     * at this point.
     */
    @Override
    public void postConstruct() {
        origUiEs = this.uiEs;
        origWorkerEs = this.workerEs;
    }

    @Override
    public void reset() {
        setUiExecutorService(origUiEs);
        setWorkerExecutorService(origWorkerEs);
    }

    @Override
	public <I,P,V> AsyncTaskWork<P, V, V> execute(final AsyncTask<I,P,V> oat,
				final I... params) {
		// onPreExecute
		Runnable preWork = new Runnable() {
		    @Override
		    public void run() {
		        oat.onPreExecute();    
		    }
		};

		// If the pre-execute step fails or the wait is interrupted, the error is thrown as
		// PlatformRuntimeException and doInBackground is never scheduled.
		if ( isUsingUiThread() ) {
    		Future<?> f = uiEs.submit( preWork );
    		try {
    			f.get();
    		} catch ( Exception e ) {
    			throw new PlatformRuntimeException( e );
    		}
		} else {
            preWork.run();
		}

		Callable<V> realWork = new Callable<V>() {
            @Override
            public V call() throws Exception {
                return oat.doInBackground(params);
            }};
		ATW<I,P,V> work = new ATW<I,P,V>( oat, realWork );
		// Without a worker executor, the background work finishes before execute returns.
		// onPostExecute may still be posted to the UI executor, though.
		if ( isUsingWorkerThread() ) {
	        workerEs.execute( work );
		} else {
		    work.run();
		}
        return work;
	}

    @Override
    public boolean isUsingUiThread() {
        return null != uiEs;
    }

    @Override
    public boolean isUsingWorkerThread() {
        return null != workerEs;
    }
	
	private class ATW<I,P,V> extends FutureTask<V> implements AsyncTaskWork<P,V,V>
	{
		private final AsyncTask<I,P,V> oat;
		
		public ATW( AsyncTask<I,P,V> oat, Callable<V> callable ) {
			super(callable);
			this.oat = oat;
		}

		/**
		 * Progress is posted to the UI executor without waiting, so updates may run after the
		 * background work has moved on.
		 */
		@Override
		public void publishProgress(final P... values) {
		    if ( isUsingUiThread() ) {
		        ServerAsyncTaskProvider.this.uiEs.execute( new Runnable() {
                    @Override
                    public void run() {
                        oat.onProgressUpdate(values);
                    }} );
		    } else {
		        oat.onProgressUpdate( values );
		    }
		}
		
		/**
		 * This is called only after super.run has finished, so get does not block. A failure in
		 * doInBackground arrives as an ExecutionException and is rethrown wrapped in
		 * PlatformRuntimeException from onPostExecute's argument evaluation.
		 */
		private V _get() {
			try {
				return get();
			} catch ( Exception e ) {
				throw new PlatformRuntimeException( e );
			}
		}
		
        @Override
		public void run() {
            try {
                super.run();
            } finally {
                // The finally block ensures that the post step is always scheduled, and a
                // cancelled task gets onCancelled(null) instead of a result.
                Runnable postWork = new Runnable() {
                    @Override
                    public void run() {
                        if ( isCancelled() ) {
                            oat.onCancelled(null);
                        } else {
                            oat.onPostExecute(_get());
                        }
                    }
                };
                
                // When the UI and worker executors are the same object, the post step runs inline
                // on the current thread instead of being submitted again.
                if ( isUsingUiThread() && uiEs != workerEs ) {
                    uiEs.execute( postWork );
                } else {
                    postWork.run();
                }
            }
		}		
	}
}
