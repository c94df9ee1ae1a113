/*
 * Runs a supplied runnable as a FutureTask, but keeps its own completion state in volatile flags
 * and uses its own monitor, rather than relying on FutureTask's internal state. run executes the
 * runnable while holding the object's lock: it marks the call started, records any
 * RuntimeException and finally calls done(). set and setException store an outcome and then call
 * done(), which wakes threads waiting in get and getThrowable. Subclasses decide when a call has
 * timed out and how listeners are notified.
 */
package com.priraro.async.impl;

import com.priraro.async.Call;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class BasicCall extends FutureTask<Object>
  implements Call<Object>
{
  /**
   * Passed to FutureTask so that its own run logic has nothing to execute; the real work is the
   * runnable field, which the overridden run() executes.
   */
  static final Runnable NOP = new Runnable() { @Override public void run() {} };

  protected volatile boolean started;

  protected volatile boolean done;

  /**
   * True once set or setException has stored an outcome; done() reads it to decide whether
   * listeners are told of a cancellation.
   */
  protected volatile boolean set;

  protected volatile boolean cancelled;

  protected volatile Object result;

  protected volatile Throwable t;  

  /**
   * When non-null, getState returns it ahead of every flag.
   */
  protected State            stateOverrride;

  protected String           tokenOverride;

  protected final Runnable   runnable;

  public BasicCall(Runnable r) {
    super(NOP,null);

    runnable = r;
  }

  @Override
  public State getState() {
    // Checks run in priority order, so a started call that later times out still reports
    // EXECUTING_NO_RESPONSE, because started is tested before isTimedOut().
    if (null != stateOverrride) {
      return stateOverrride;
    }

    if (cancelled) {
      return State.CANCELLED;
    }

    if (done) {
      return State.EXECUTED_HAS_RESULT;
    }

    if (started) {
      return State.EXECUTING_NO_RESPONSE;
    }

    if (isTimedOut()) {
      return State.TIMEDOUT;
    }

    return State.QUEUED;
  }

  public void setStateOverride(State o) {
    stateOverrride = o;
  }

  @Override
  public String getToken() {
    return tokenOverride;
  }

  public void setTokenOverride(String t) {
    tokenOverride = t;
  }

  public abstract boolean isTimedOut();

  @Override
  public synchronized void setException(Throwable t) {
    assert started;
    assert !done;
    assert null != t;

    // Only the first exception is kept; a later call returns before touching set or calling
    // done().
    if (null != this.t) {
      return;
    }

    this.t = t;
    set = true;
    done();
  }

  @Override
  public synchronized boolean cancel(boolean mayInterrupt) {
    // The done() callback from FutureTask marks the call done, wakes the waiters and tells the
    // listeners.
    if (isDone()) {
      return false;
    }

    cancelled = true;
    return super.cancel(mayInterrupt);
  }

  @Override
  public boolean isCancelled() {
    return cancelled;
  }

  @Override
  protected synchronized void done() {
    // Idempotent. Waiters are woken; when no result or exception was set, listeners are told of
    // cancellation.
    if (done) {
      return;
    }

    done = true;
    notifyAll();

    if (!set) {
      notifyListeners(true);
    }
  }

  protected abstract void notifyListeners(boolean notifyWorkOfCancellation);

  @Override
  public boolean isDone() {
    return done;
  }

  /**
   * Always returns true; run() calls it before executing the runnable.
   */
  public synchronized boolean started() {
    started = true;
    return started;
  }

  public boolean isStarted() {
    return started;
  }

  @Override
  public Throwable getThrowable() throws InterruptedException, ExecutionException {
    if (!done) {
      synchronized (this) {
        // The loop re-checks after every wakeup, so it exits only once the call is done or timed
        // out; t is then null when no exception was recorded.
        while (!done && !isTimedOut()) {
          wait();
        }
      }
    }

    return t;
  }

  @Override
  public Object get() throws InterruptedException, ExecutionException {
    if (!done) {
      synchronized (this) {
        // A timed-out request is evicted without being done; its eviction also ends the wait.
        while (!done && !isTimedOut()) {
          wait();
        }
      }
    }

    // A recorded exception wins over cancellation; when the wait ended by timeout with neither,
    // result is returned as it stands.
    if (null != t) {
      throw new ExecutionException(t);
    }

    if (cancelled) {
      throw new CancellationException();
    }

    return result;
  }

  @Override
  public Object get(long timeout, TimeUnit timeUnit) throws
  InterruptedException, ExecutionException, TimeoutException {
    if (!done) {
      synchronized (this) {
        if (!done) {
          // Sub-millisecond remainders are passed on as nanoseconds; a non-positive timeout does not wait.
          timeUnit.timedWait(this, timeout);
        }
      }
    }

    if (!done) {
      throw new TimeoutException();
    }

    if (null != t) {
      throw new ExecutionException(t);
    }

    if (cancelled) {
      throw new CancellationException();
    }

    // FAILED can come only from a state override, because getState never returns it otherwise.
    if (State.FAILED == getState()) {
      throw new IllegalStateException("in failed state");
    }

    return result;
  }

  @Override
  public synchronized void set(Object v) {
    assert started;
    assert !done;
    result = (null == v ? null : v);
    set = true;
    done();
  }

  @Override
  public synchronized void run() {
    // A call already completed by set, setException or cancel is not run again.
    if (done) {
      return;
    }
    started();
    try {
      runnable.run();
    }
    catch (RuntimeException e) {
      // Skipped if the runnable itself completed the call; only RuntimeExceptions are captured,
      // while Errors propagate after the finally block has run done().
      if (!done) {
        setException(e);
      }
    }
    finally {
      // If the runnable neither called set nor threw, set stays false, so done() reports a
      // cancellation to listeners.
      done();
    }
  }
}
