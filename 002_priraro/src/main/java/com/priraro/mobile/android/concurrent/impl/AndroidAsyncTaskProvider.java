/*
 * Supplies Android-backed executors and runs framework AsyncTasks on android.os.AsyncTask. get
 * returns this provider when AsyncTaskWorkProvider is requested; otherwise it finds a Context in
 * the injected reference or the Environment and returns a background executor for a null, empty or
 * "network" name, or a UI-thread executor for "main" or "ui". execute wraps a task in an
 * android.os.AsyncTask whose callbacks forward to it, starts it at once, and returns an
 * AsyncTaskWork that shares a done flag with those callbacks.
 */
package com.priraro.mobile.android.concurrent.impl;

import android.app.Activity;
import android.content.Context;

import com.priraro.common.SimpleReference;
import com.priraro.common.api.Reference;
import com.priraro.common.api.SupportedTargets;
import com.priraro.concurrent.asynctask.AsyncTask;
import com.priraro.concurrent.asynctask.spi.AsyncTaskWork;
import com.priraro.concurrent.asynctask.spi.AsyncTaskWorkProvider;
import com.priraro.config.common.Environment;
import com.priraro.inject.AvailabilityConstraint;
import com.priraro.inject.ContextualDependency;
import com.priraro.inject.ContextualProvider;
import com.priraro.inject.ExternalContracts;
import com.priraro.inject.ServiceRank;
import com.priraro.mobile.android.bootstrap.AndroidRuntimeEnvValidation;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@ServiceRank(6)
@AvailabilityConstraint(AndroidRuntimeEnvValidation.class)
@SupportedTargets({ ExecutorService.class, Executor.class })
@ExternalContracts({ ExecutorService.class, Executor.class })
public class AndroidAsyncTaskProvider
    implements ContextualProvider, AsyncTaskWorkProvider
{
  @Inject
  private Reference<Context> activityRef;

  @Override
  public synchronized ExecutorService get()
  {
    return null;
  }

  @Override
  public Object get(ContextualDependency ipCtx)
  {
    if (ipCtx.getContractNeeded() == AsyncTaskWorkProvider.class)
    {
      return this;
    }
    Context ctx = activityRef.get();
    if (null == ctx)
    {
      // Falls back to the Context stored in the Environment under the Context class name.
      ctx = Context.class.cast(Environment.getInstance().getVal(Context.class.getName()));
    }
    if (null != ctx)
    {
      String name = ipCtx.getName();
      if ((null == name) || "".equals(name) || ("network").equals(name))
      {
        return new ExecSvc(ctx);
      }
      else if ("main".equals(name) || "ui".equals(name))
      {
        return new UiExecSvc(ctx);
      }
    }
    // Returns null when no Context is found or the name matches neither group.
    return null;
  }

  @Override
  public Reference<Object> getProvider(ContextualDependency ipCtx)
  {
    Object es = get(ipCtx);
    // The reference may hold null, which get returns in the cases above.
    return new SimpleReference<Object>(es);
  }
  
  @Override
  public boolean isUsingUiThread()
  {
    return true; //yes uses ui thread
  }
  
  @Override
  public boolean isUsingWorkerThread()
  {
    return true; //yes uses background threads
  }
  @Override
  public <I, P, V> AsyncTaskWork<P, V, V> execute(AsyncTask<I, P, V> oat, I... params)
  {
    final AsyncTask<I,P,V> theOat = oat;
    // Set in the completion and cancel callbacks, so isDone turns true before the wrapped task's
    // callbacks run; also set once get returns a result.
    final AtomicBoolean doneFlag = new AtomicBoolean(false);
    // android.os.AsyncTask.execute must be called on the UI thread, so this method carries the
    // same requirement.
    android.os.AsyncTask<I, P, V> at = new PAT<I, P, V>()
    {

      @Override
      protected V doInBackground(I... params)
      {
        // Runs on the framework's worker thread; the other callbacks run on the UI thread.
        return theOat.doInBackground(params);
      }

      @Override
      public void onCancelled()
      {
        doneFlag.set(true);
        // The framework's own handling runs before the wrapped task's callback in each override.
        super.onCancelled();
        theOat.onCancelled();
      }

      @Override
      public void onCancelled(V result)
      {
        doneFlag.set(true);
        super.onCancelled(result);
        theOat.onCancelled(result);
      }

      @Override
      public void onPreExecute()
      {
        super.onPreExecute();
        theOat.onPreExecute();
      }

      @Override
      public void onPostExecute(V result)
      {
        doneFlag.set(true);
        super.onPostExecute(result);
        theOat.onPostExecute(result);
      }

      @Override
      public void onProgressUpdate(P... values)
      {
        super.onProgressUpdate(values);
        theOat.onProgressUpdate(values);
      }

    }.execute(params);

    final android.os.AsyncTask<I, P, V> theAt = at;

    return new AsyncTaskWork<P, V, V>()
    {

      @Override
      public boolean cancel(boolean mayInterruptIfRunning)
      {
        return theAt.cancel(mayInterruptIfRunning);
      }

      @Override
      public V get() throws InterruptedException, ExecutionException
      {
        // Blocks until the background work finishes, and throws if it was cancelled or failed,
        // leaving the flag unset.
        V result = theAt.get();
        doneFlag.set(true);
        return result;
      }

      @Override
      public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException
      {
        V result = theAt.get(timeout, unit);
        doneFlag.set(true);
        return result;
      }

      @Override
      public boolean isCancelled()
      {
        return theAt.isCancelled();
      }

      @Override
      public boolean isDone()
      {
        // A cancelled task counts as done at once, even before its onCancelled callback runs.
        return doneFlag.get() || theAt.isCancelled();
      }

      @Override
      public void publishProgress(Object... values)
      {
        ((PAT<I, P, V>) theAt)._publishProgress((P[]) values);
      }

    };
  }

  // Subclass that only exists to let the enclosing class reach the protected publishProgress.
  private static abstract class PAT<I, P, V> extends android.os.AsyncTask<I, P, V>
  {
    private void _publishProgress(P... values)
    {
      this.publishProgress(values);
    }
  }

  // These executors are never shut down: isShutdown and isTerminated always return false, and the
  // other lifecycle calls throw UnsupportedOperationException.
  private static abstract class AbstractExecSvc
      extends AbstractExecutorService
  { 
    protected final Context ctx;

    private AbstractExecSvc(Context ctx)
    {
      this.ctx = ctx;
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public boolean isShutdown()
    {
      return false;
    }

    @Override
    public boolean isTerminated()
    {
      return false;
    }

    @Override
    public void shutdown()
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public List<Runnable> shutdownNow()
    {
      throw new UnsupportedOperationException();
    }

  }

  private static class ExecSvc
      extends AbstractExecSvc
  {
    private ExecSvc(Context ctx)
    {
      super(ctx);
    }

    @Override
    public void execute(Runnable command)
    {
      // For an Activity, the hand-off to AsyncTask's default executor is first posted to the UI
      // thread, then the command runs in the background.
      if (Activity.class.isInstance(ctx))
      {
        Activity.class.cast(ctx).runOnUiThread(new Runnable() {
          @Override
          public void run()
          {
            android.os.AsyncTask.execute(command);
          }
        });
      }
      else
      {
        android.os.AsyncTask.execute(command);
      }
    }

  }

  private static class UiExecSvc
      extends AbstractExecSvc
  {

    private UiExecSvc(Context ctx)
    {
      super(ctx);
    }

    @Override
    public void execute(Runnable command)
    {
      // Needs an Activity to reach the UI thread; any other Context makes every call throw.
      if (Activity.class.isInstance(ctx))
      {
        Activity.class.cast(ctx).runOnUiThread(command);
      }
      else
      {
        throw new IllegalStateException("no known ui thread");
      }
    }
  }

}
