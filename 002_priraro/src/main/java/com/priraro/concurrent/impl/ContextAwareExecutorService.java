/*
 * Decorates another ExecutorService so that each submitted task runs inside a context derived from
 * the one current on the submitting thread. Each task's life cycle is reported to an optional
 * WorkMonitor, or else to the shared log. Every submitting method follows the same order: wrap the
 * task (which captures a context builder), then either register the wrapper with the monitor and
 * store the returned WorkOwner on it, or log it, and finally hand the wrapper to the delegate. On
 * the worker thread the wrapper signals start, runs the task in the built context, and signals
 * completion with any failure. Shutdown and status calls pass straight to the delegate.
 */
package com.priraro.concurrent.impl;

import com.priraro.common.PlatformRuntimeException;
import com.priraro.concurrent.WorkMonitor;
import com.priraro.concurrent.WorkOwner;
import com.priraro.context.api.Context;
import com.priraro.context.api.ContextBuilder;
import com.priraro.context.api.ContextService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ContextAwareExecutorService implements ExecutorService {

    protected final String name;
    protected final ContextService ctxSvc;
    protected final ExecutorService es;
    protected final WorkMonitor monitor;

    protected ContextAwareExecutorService(String name, ExecutorService es, ContextService ctxSvc, WorkMonitor monitor) {
        this.name = name;
        this.es = es;
        this.ctxSvc = ctxSvc;
        // The assert only runs with assertions enabled. Without them a null context service is
        // accepted here, and the first wrap then fails when it calls getCurrentContext.
        assert (null != ctxSvc);
        this.monitor = monitor;
    }

    public static ContextAwareExecutorService create(String name, ExecutorService delegate,
            ContextService ctxSvc, WorkMonitor monitor) {
        return new ContextAwareExecutorService(name, delegate, ctxSvc, monitor);
    }

    @Override
    public String toString() {
        // A null name falls back to the class name plus the delegate's text; otherwise the name
        // gets a "magnet-" prefix, so "scheduled" prints as "magnet-scheduled".
        return (null == name ? (getClass().getSimpleName() + ":" + es.toString()) : ("magnet-" + name));
    }

    /**
     * Each callable is wrapped with the context captured now, on the submitting thread. The list
     * keeps the collection's iteration order, so the futures from invokeAll line up with the
     * caller's tasks.
     */
    protected <T> Collection<?> wrap(Collection<? extends Callable<T>> callables) {
        List<Object> result = new ArrayList<>();
        for (Callable c : callables) {
            result.add(wrap(c));
        }
        return result;
    }

    /**
     * With a null argument this reads the calling thread's current context; if there is none it
     * returns null, and the wrapper then runs its task with no context at all. Otherwise the
     * builder copies the source context's id and user and records the source as parent, so the
     * task's context shares the submitter's identity.
     */
    protected ContextBuilder createContextBuilder(Context curCtx) {
        if (null == curCtx) {
            curCtx = ctxSvc.getCurrentContext();
            if (null == curCtx) {
                return null;
            }
        }
        ContextBuilder cb = ctxSvc.createBuilder();
        cb.id(curCtx.getId());
        cb.user(curCtx.getUserUri());
        cb.parent(curCtx);
        return cb;
    }

    /**
     * Called on the submitting thread, so the captured context is the submitter's, not the
     * worker's.
     */
    protected Callable wrap(Callable<?> c) {
        ContextBuilder cb = createContextBuilder(null);
        c = new WrappedCall<>(c, cb);
        return c;
    }

    protected Runnable wrap(Runnable c) {
        ContextBuilder cb = createContextBuilder(null);
        c = new WrappedRun(c, cb);
        return c;
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return es.awaitTermination(timeout, unit);
    }

    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> callables) throws InterruptedException {
        // With a monitor, each task's workOwner is set before the tasks are handed over. The
        // returned futures are awaited before returning.
        Collection wrapped = wrap(callables);
        // The submitting thread is reported to the monitor or log as the origin of the work.
        Thread t = Thread.currentThread();
        if (null != monitor) {
            // workOwner is assigned first because each task reads it as soon as it starts.
            for (Object w : wrapped) {
                ((Wrapped) w).workOwner = monitor.spawningWork(this, t, w, ((Wrapped) w).getDelegate(), false);
            }
            return es.invokeAll(wrapped);
        } else {
            // Without a monitor the submission is only logged, and every wrapper keeps a null
            // workOwner, so its start and completion are logged as well.
            DefaultScheduledExecutorServiceProvider.LAZY.LOG.spawningWork(callables, wrapped, this, t, false);
            return es.invokeAll(wrapped);
        }
    }

    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> callables,
            long timeout,
            TimeUnit unit) throws InterruptedException {
        // Same steps as the untimed invokeAll; the timeout is enforced by the delegate.
        Collection wrapped = wrap(callables);
        Thread t = Thread.currentThread();
        if (null != monitor) {
            for (Object w : wrapped) {
                ((Wrapped) w).workOwner = monitor.spawningWork(this, t, w, ((Wrapped) w).getDelegate(), false);
            }
            return es.invokeAll(wrapped, timeout, unit);
        } else {
            DefaultScheduledExecutorServiceProvider.LAZY.LOG.spawningWork(callables, wrapped, this, t, false);
            return es.invokeAll(wrapped, timeout, unit);
        }
    }

    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> callables) throws InterruptedException, ExecutionException {
        // invokeAny is not offered: both overloads throw UnsupportedOperationException for any
        // input, even an empty collection.
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> callables, long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isShutdown() {
        return es.isShutdown();
    }

    @Override
    public boolean isTerminated() {
        return es.isTerminated();
    }

    @Override
    public void shutdown() {
        es.shutdown();
    }

    @Override
    public List<Runnable> shutdownNow() {
        return es.shutdownNow();
    }

    @Override
    public <T> Future<T> submit(Callable<T> callable) {
        Callable wrapped = wrap(callable);
        Thread t = Thread.currentThread();
        // The final false marks an ordinary submission; the scheduled subclass passes true
        // instead.
        if (null != monitor) {
            ((Wrapped) wrapped).workOwner = monitor.spawningWork(this, t, wrapped, callable, false);
        } else {
            DefaultScheduledExecutorServiceProvider.LAZY.LOG.spawningWork(callable, wrapped, this, t, false);
        }
        return es.submit(wrapped);
    }

    @Override
    public Future<?> submit(Runnable runnable) {
        Runnable wrapped = wrap(runnable);
        Thread t = Thread.currentThread();
        if (null != monitor) {
            ((Wrapped) wrapped).workOwner = monitor.spawningWork(this, t, wrapped, runnable, false);
        } else {
            DefaultScheduledExecutorServiceProvider.LAZY.LOG.spawningWork(runnable, wrapped, this, t, false);
        }
        return es.submit(wrapped);
    }

    @Override
    public <T> Future<T> submit(Runnable runnable, T defaultVal) {
        Runnable wrapped = wrap(runnable);
        Thread t = Thread.currentThread();
        if (null != monitor) {
            ((Wrapped) wrapped).workOwner = monitor.spawningWork(this, t, wrapped, runnable, false);
        } else {
            DefaultScheduledExecutorServiceProvider.LAZY.LOG.spawningWork(runnable, wrapped, this, t, false);
        }
        return es.submit(wrapped, defaultVal);
    }

    @Override
    public void execute(Runnable runnable) {
        Runnable wrapped = wrap(runnable);
        Thread t = Thread.currentThread();
        if (null != monitor) {
            ((Wrapped) wrapped).workOwner = monitor.spawningWork(this, t, wrapped, runnable, false);
        } else {
            DefaultScheduledExecutorServiceProvider.LAZY.LOG.spawningWork(runnable, wrapped, this, t, false);
        }
        es.execute(wrapped);
    }

    /**
     * Common base of both wrappers. It gives the submitting methods one type to cast to when
     * storing the WorkOwner, and it exposes the original task to the monitor. workOwner is written
     * on the submitting thread before hand-off, then read and replaced on the worker thread.
     */
    protected abstract class Wrapped {

        protected WorkOwner workOwner;

        protected abstract Object getDelegate();
    }

    private class WrappedCall<T> extends Wrapped implements Callable<T> {

        private final Callable<T> delegate;
        private ContextBuilder cb;

        private WrappedCall(Callable<T> delegate, ContextBuilder cb) {
            this.delegate = delegate;
            this.cb = cb;
        }

        @Override
        public T call() throws Exception {
            // started returns the owner used from here on, and completed is called on that
            // returned owner, not the one set at submission.
            Thread t = Thread.currentThread();
            if (null != workOwner) {
                workOwner = workOwner.started(t);
            } else {
                DefaultScheduledExecutorServiceProvider.LAZY.LOG.startedRunning(delegate, this, t);
            }
            Throwable lastT = null;
            try {
                // A null cb means no context was current at submission, so the delegate is called
                // directly.
                Context ctx = null == cb ? null : cb.build();
                try {
                    return null == cb ? delegate.call() : ctxSvc.callInContext(ctx, delegate);
                } finally {
                    // The builder is replaced after every run with one made from the context just
                    // used. A wrapper run more than once therefore builds a fresh context each
                    // time, whose parent is the previous run's context.
                    if (null != cb) {
                        cb = createContextBuilder(ctx);
                    }
                }
            } catch (Throwable e) {
                // Any Throwable, an Error included, is logged, kept for completion reporting and
                // rethrown as PlatformRuntimeException. Callers reading the future therefore see
                // that type as the cause instead of the task's own exception.
                DefaultScheduledExecutorServiceProvider.LAZY.LOG.invocationError(e);
                lastT = e;
                throw new PlatformRuntimeException(e);
            } finally {
                // Runs after success and failure alike; lastT stays null when the task returned
                // normally.
                if (null != workOwner) {
                    workOwner.completed(lastT);
                } else {
                    DefaultScheduledExecutorServiceProvider.LAZY.LOG.completedRunning(delegate, this, t, lastT, -1L);
                }
            }
        }

        @Override
        protected Object getDelegate() {
            return delegate;
        }
    }

    private class WrappedRun extends Wrapped implements Runnable {

        private final Runnable delegate;
        private ContextBuilder cb;

        private WrappedRun(Runnable delegate, ContextBuilder cb) {
            this.delegate = delegate;
            this.cb = cb;
        }

        @Override
        public void run() {
            // Mirrors WrappedCall.call step by step for tasks without a result, using runInContext
            // in place of callInContext.
            Thread t = Thread.currentThread();
            if (null != workOwner) {
                workOwner = workOwner.started(t);
            } else {
                DefaultScheduledExecutorServiceProvider.LAZY.LOG.startedRunning(delegate, this, t);
            }
            Throwable lastT = null;
            try {
                Context ctx = null == cb ? null : cb.build();
                try {
                    if (null == cb) {
                        delegate.run();
                    } else {
                        ctxSvc.runInContext(ctx, delegate);
                    }
                } finally {
                    if (null != cb) {
                        cb = createContextBuilder(ctx);
                    }
                }
            } catch (Throwable e) {
                DefaultScheduledExecutorServiceProvider.LAZY.LOG.invocationError(e);
                lastT = e;
                throw new PlatformRuntimeException(e);
            } finally {
                if (null != workOwner) {
                    workOwner.completed(lastT);
                } else {
                    DefaultScheduledExecutorServiceProvider.LAZY.LOG.completedRunning(delegate, this, t, lastT, -1L);
                }
            }
        }

        @Override
        protected Object getDelegate() {
            return delegate;
        }
    }
}
