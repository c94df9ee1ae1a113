/*
 * Tracks each unit of work from spawn to completion and passes finished work to the injected
 * completion listeners in batches. spawningWork wraps the target in a WorkOwnerImpl, which records
 * a WorkImpl in activeWorkQueue; started stamps the worker thread and start time, and completed
 * stamps the end time, moves the work from the queue to the completed list and, the first time,
 * schedules a Dispatcher. Every four seconds the Dispatcher drains the completed list and hands a
 * snapshot to each listener on the same single daemon thread. Threads created by executors are
 * tracked separately, in a weak map from thread to executor.
 */
package com.priraro.concurrent.impl;

import com.priraro.common.api.Reference;
import com.priraro.concurrent.CompletedWorkListener;
import com.priraro.concurrent.Work;
import com.priraro.concurrent.WorkMonitor;
import com.priraro.concurrent.WorkOwner;
import com.priraro.sysprop.SysProp;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Inject;

public class DefaultWorkMonitor
implements WorkMonitor {

  /**
   * Holder class: its statics are set up the first time one of them is used, so the property
   * lookup and the id counter start only then.
   */
  public static class LAZY {
    public static final String KEEP_HISTORY_OF_WORK_FOREVER_TAG = "keep.workmonitor.history.forever";

    /**
     * Read once through SysProp, with a default of false; when true the Dispatcher never clears
     * the completed list, so each batch it sends holds all work completed so far.
     */
    private static final Boolean KeepHistoryForever = SysProp.isSet(KEEP_HISTORY_OF_WORK_FOREVER_TAG, false);

    /**
     * Shared source of WorkImpl ids; the first id handed out is 1.
     */
    private static AtomicLong counter = new AtomicLong();

    /**
     * Fixed delay between Dispatcher runs; the first run has no delay.
     */
    public static final int DELAY_IN_SECS = 4;
  }

  /**
   *  Number of entries in the active work queue
   */
  private AtomicInteger inPipeline = new AtomicInteger();

  /**
   *  Number of entries that are in running state
   */
  private AtomicInteger inRunningState = new AtomicInteger();

  /**
   * Holds each WorkImpl from creation until completed removes it, so it holds both pending and
   * running work.
   */
  private ConcurrentLinkedQueue<Work> activeWorkQueue;
  /**
   * Weak keys let an entry drop once its thread is no longer reachable; the synchronized wrapper
   * covers put and get calls from any thread.
   */
  private Map<Thread, Object> threadToExecutorMap;
  /**
   * Completed work waiting for the next Dispatcher run; Dispatcher copies and clears it while
   * holding its lock, so no entry added in between is lost.
   */
  private List<Work> completed;

  /**
   * Stays null until the first completion schedules the Dispatcher; from then on it is non-null,
   * so scheduling happens only once.
   */
  private Future<?> completionNotifier;

  /**
   * One daemon thread runs both the periodic Dispatcher and the listener callbacks it submits, so
   * callbacks run one at a time after the Dispatcher run that queued them, and the thread does not
   * keep the JVM alive.
   */
  private final ScheduledExecutorService dispatcherEs = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
    @Override
    public Thread newThread(Runnable r) {
      Thread t = Executors.defaultThreadFactory().newThread(r);
      t.setDaemon(true);
      return t;
    }
  });

  /**
   * Set by the injector after construction; Dispatcher iterates it, so it must be injected before
   * the first completion.
   */
  @Inject
  private List<Reference<CompletedWorkListener>> listeners;

  public DefaultWorkMonitor() {
    activeWorkQueue = new ConcurrentLinkedQueue<Work>();
    threadToExecutorMap = Collections.synchronizedMap(new WeakHashMap<Thread, Object>());
    completed = Collections.synchronizedList(new LinkedList<Work>());
  }

  /**
   * A null executor is recorded as NO_EXECUTOR; a missing delegate falls back to the target
   * itself, so getWorkTargetDelegate is non-null while the target is reachable. Each call queues
   * new work with repeat count 0.
   */
  @Override
  public WorkOwner spawningWork(
                                final Object executor,// null is possible
                                final Thread spawningThread,
                                final Object callableOrRunnable,
                                final Object callableOrRunnableDelegate,// optional
                                final boolean repeating) {
    Object executor2 = executor;
    if (null == executor2) {
      executor2 = NO_EXECUTOR;
    }
    if (null == spawningThread || null == callableOrRunnable) {
      throw new IllegalArgumentException();
    }
    DefaultScheduledExecutorServiceProvider.LAZY.LOG.spawningWork(callableOrRunnable, callableOrRunnableDelegate, executor2, spawningThread, repeating);

    Object delegate = callableOrRunnableDelegate;
    if (null == delegate) {
      delegate = callableOrRunnable;
    }
    return new WorkOwnerImpl(
        executor2,
        spawningThread,
        callableOrRunnable,
        delegate, repeating, 0);
  }

  /**
   * Records which executor created thread t, so getActiveWorkers can report it while the thread
   * stays reachable.
   */
  @Override
  public void spawningThread(final Thread t, final Object runnable, final Object executor/*null is possible*/) {
    Object executor2 = executor;
    if (null == executor2) {
      executor2 = NO_EXECUTOR;
    }
    DefaultScheduledExecutorServiceProvider.LAZY.LOG.spawningThread(t, runnable, executor2);
    threadToExecutorMap.put(t, executor2);
  }

  @Override
  public Queue<Work> getActiveWorkQueue(final boolean wantRepeatingWork) {
    if (wantRepeatingWork) {
      // With repeating work wanted, returns a copy of the whole queue so callers can iterate it
      // while work is added or removed.
      return new ConcurrentLinkedQueue<Work>(activeWorkQueue);
    }

    // Only get non-repeating work
    Queue<Work> result = new ConcurrentLinkedQueue<Work>();
    // Also checks isCompleted because completed stamps the end time before removing the entry, so
    // a completed entry can still be seen here.
    for (Work work : activeWorkQueue) {
      if (!work.isCompleted() && !work.isRepeatable()) {
        result.add(work);
      }
    }
    return result;
  }

  /**
   * Running means started but not yet ended; queued work that has no start time is left out.
   */
  @Override
  public Queue<Work> getActiveRunningWorkQueue() {
    Queue<Work> result = new ConcurrentLinkedQueue<Work>();
    for (Work work : activeWorkQueue) {
      if (work.isRunning()) {
        result.add(work);
      }
    }
    return result;
  }

  /**
   * A read-only view of the live map, not a copy, so entries can vanish as threads are collected.
   */
  @Override
  public Map<Thread, Object> getActiveWorkers() {
    return Collections.unmodifiableMap(threadToExecutorMap);
  }

  /**
   * Private interface - NOT TO BE CALLED.
   *
   */
  private class Dispatcher
  implements Runnable {

    /**
     * Takes a snapshot of completed work and sends the same list to every listener; an empty
     * snapshot sends nothing.
     */
    @Override
    public void run() {
      List<Work> copy = null;
      synchronized (completed) {
        copy = new LinkedList<Work>(completed);
        if (!LAZY.KeepHistoryForever) {
          completed.clear();
        }
      }

      if (!copy.isEmpty()) {
        final List<Work> changes = copy;
        for (final Reference<CompletedWorkListener> listener : listeners) {
          try {
            final CompletedWorkListener l = listener.get();
            // Each listener gets its own task on the dispatcher thread, so a failing listener is
            // logged and does not stop the others.
            dispatcherEs.submit(new Runnable() {
              @Override
              public void run() {
                try {
                  l.onCompleted(changes);
                } catch (Throwable t) {
                  DefaultScheduledExecutorServiceProvider.LAZY.LOG.invocationError(t);
                } finally {
                  // Notify the listener that you have received this set of changes
                  synchronized (l) {
                    // Wakes any thread waiting on this listener's monitor, and runs even when
                    // onCompleted threw.
                    l.notifyAll();
                  }
                }
              }
            });
         } catch (Throwable t) {
           DefaultScheduledExecutorServiceProvider.LAZY.LOG.invocationError(t);
         }
        }
      }
    }
  }

  /**
   * Handle returned to the executor for one WorkImpl; creating it queues the work and increments
   * inPipeline.
   */
  private class WorkOwnerImpl
  implements WorkOwner {

    private WorkImpl work;

    public WorkOwnerImpl(WorkImpl work) {
      this.work = work;

      boolean added = activeWorkQueue.add(this.work);
      assert( added == true );

      int activeWorkingCount = inPipeline.incrementAndGet();
      assert( activeWorkingCount > 0 );
    }

    public WorkOwnerImpl(final Object executor,
                         final Thread spawningThread,
                         final Object callableOrRunnable,
                         final Object callableOrRunnableDelegate,
                         final boolean repeating,
                         final long currentRepeatCount) {
      this(new WorkImpl(executor, spawningThread, callableOrRunnable, callableOrRunnableDelegate, repeating, currentRepeatCount));
    }

    @Override
    public Work getWorkContext() {
      return work;
    }

    /**
     * The first call marks this work as running; a later call on repeating work that already has a
     * worker creates a new queued WorkImpl whose count is one higher. For example, calling started
     * on the returned owner again yields count 2, and the result should be used for completed.
     */
    @Override
    public WorkOwner started(Thread runningThread) {
      WorkOwnerImpl workOwner = this;
      WorkImpl work = this.work;
      if (null != work.workerThread &&
          work.repeating) {
        // create a new shadow WorkOwner - only if repeating is true and a workerThread was already set
          workOwner = new WorkOwnerImpl(work.executor.get(),
                                        work.spawningThread.get(),
                                        work.callableOrRunnable.get(),
                                        work.callableOrRunnableDelegate.get(), true,
                                        work.currentRepeatCount + 1);
          work = workOwner.work;
      }

      // Non-repeating work may be started only once; the assert fires on a second start when
      // assertions are enabled.
      assert(null == work.workerThread);
      assert(null != runningThread);

      work.workerThread = new WeakReference<Thread>(runningThread);
      work.startTime = System.currentTimeMillis();
      inRunningState.incrementAndGet();

      DefaultScheduledExecutorServiceProvider.LAZY.LOG.startedRunning(work.executor.get(), work.callableOrRunnableDelegate.get(), runningThread);
      return workOwner;
    }

    /**
     * Expects started to have run first, since the end of this method logs the worker thread; a
     * second call throws IllegalStateException.
     */
    @Override
    public void completed(Throwable error) {
      if (work.isCompleted()) {
        throw new IllegalStateException("already completed: " + work);
      }

      work.error = error;
      work.endTime = System.currentTimeMillis();

      boolean removed = activeWorkQueue.remove(work);
      assert( removed == true );

      inPipeline.decrementAndGet();
      inRunningState.decrementAndGet();

      if (removed) {
        completed.add(this.work);

        // Check, lock, check again, so that concurrent first completions schedule the Dispatcher
        // only once.
        if (null == completionNotifier) {
          synchronized (this) {
            if (null == completionNotifier) {
              completionNotifier =
                  dispatcherEs.scheduleWithFixedDelay(new Dispatcher(),
                                                      0L,
                                                      LAZY.DELAY_IN_SECS,
                                                      TimeUnit.SECONDS);
            }
          }
        }
      }

      DefaultScheduledExecutorServiceProvider.LAZY.LOG.completedRunning(work.callableOrRunnable.get(),
                                work.callableOrRunnableDelegate.get(),
                                work.workerThread.get(),
                                work.error,
                                work.currentRepeatCount);
    }
  }

  /**
   * Timing and identity record for one unit of work; the threads, executor and targets are held
   * weakly, so their getters return null once those objects are collected.
   */
  private static class WorkImpl
  implements Work {

    private final long id = LAZY.counter.incrementAndGet();
    private final long spawnTime;
    /**
     * Boxed so that null means not yet started; likewise endTime stays null until completion.
     */
    private Long startTime;
    private Long endTime;

    private final java.lang.ref.Reference<Thread> spawningThread;

    private final boolean repeating;
    private final long currentRepeatCount;

    /**
     * Not final; it stays null until started sets it.
     */
    private java.lang.ref.Reference<Thread> workerThread;

    private final java.lang.ref.Reference<?> executor;
    private final java.lang.ref.Reference<?> callableOrRunnable;
    private final java.lang.ref.Reference<?> callableOrRunnableDelegate;

    private Throwable error;

    public WorkImpl(Object executor,
                    Thread spawningThread,
                    Object runnableOrCallable,
                    Object runnableOrCallableDelegate,
                    boolean repeating, long currentRepeatCount) {

      this.repeating = repeating;
      this.currentRepeatCount = currentRepeatCount;

      this.executor = new WeakReference<Object>(executor);
      this.spawningThread = new WeakReference<Thread>(spawningThread);
      this.callableOrRunnable = new WeakReference<Object>(runnableOrCallable);
      this.callableOrRunnableDelegate = new WeakReference<Object>(runnableOrCallableDelegate);

      this.spawnTime = System.currentTimeMillis();
    }

    /**
     * Colon-separated fields: id, repeating, repeat count, delegate, executor, spawning thread,
     * spawn time, worker, start, end, error, ending with a newline.
     */
    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append(id).append(":");
      sb.append(repeating).append(":");
      sb.append(currentRepeatCount).append(":");
      sb.append(toString(callableOrRunnableDelegate.get())).append(":");
      sb.append(toString(executor.get())).append(":");
      sb.append(spawningThread.get()).append(":");
      sb.append(spawnTime).append(":");
      sb.append(null == workerThread ? null : workerThread.get()).append(":");
      sb.append(startTime).append(":");
      sb.append(endTime).append(":");
      sb.append(error).append("\n");
      return sb.toString();
    }

    // Null-safe toString that falls back to the class name
    private String toString(Object o) {
      // Returns null for a null object; if its toString gives null, the class name string is used.
      if (null == o) {
        return null;
      }
      String val = o.toString();
      if (null == val) {
        val = o.getClass().toString();
      }
      return val;
    }

    @Override
    public Long getWorkId() {
      return id;
    }

    @Override
    public Executor getExecutor() {
      Object v = (null == executor) ? null : executor.get();
      return (Executor.class.isInstance(v)) ? Executor.class.cast(v) : null;
    }

    @Override
    public Thread getSpawningThread() {
      return (null == spawningThread) ? null : spawningThread.get();
    }

    @Override
    public Thread getWorkThread() {
      return (null == workerThread) ? null : workerThread.get();
    }

    @Override
    public Object getWorkTarget() {
      return (null == callableOrRunnable) ? null : callableOrRunnable.get();
    }

    @Override
    public Object getWorkTargetDelegate() {
      return (null == callableOrRunnableDelegate) ? null : callableOrRunnableDelegate.get();
    }

    @Override
    public long getSpawnTime() {
      return spawnTime;
    }

    @Override
    public Long getStartTime() {
      return startTime;
    }

    @Override
    public Long getEndTime() {
      return endTime;
    }

    @Override
    public boolean isCompleted() {
      return null != endTime;
    }

    /**
     * True only between started and completed.
     */
    @Override
    public boolean isRunning() {
      return !isCompleted() && null != startTime;
    }

    @Override
    public boolean isRepeatable() {
      return repeating;
    }

    @Override
    public Long getRepeatCount() {
      return currentRepeatCount;
    }

    /**
     * Will return null if no exception is thrown
     */
    @Override
    public Throwable getThrowable() {
      return error;
    }
  }
}
