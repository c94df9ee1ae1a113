/*
 * Adds delayed and periodic scheduling to the context-aware executor. Each schedule method wraps
 * the task with the submitter's context, registers or logs it with the scheduled flag set to true,
 * and hands the wrapper to the delegate cast back to ScheduledExecutorService.
 */
package com.priraro.concurrent.impl;

import com.priraro.concurrent.WorkMonitor;
import com.priraro.context.api.ContextService;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ContextAwareScheduledExecutorService extends ContextAwareExecutorService implements ScheduledExecutorService {

    /**
     * Only a ScheduledExecutorService is accepted as delegate, which is what lets the schedule
     * methods cast es back for instances built here.
     */
    protected ContextAwareScheduledExecutorService(String name, ScheduledExecutorService delegate, ContextService ctxSvc, WorkMonitor monitor) {
        super(name, delegate, ctxSvc, monitor);
    }

    public static ContextAwareScheduledExecutorService create(final String name, final ScheduledExecutorService delegate, final ContextService ctxSvc, WorkMonitor monitor) {
        return new ContextAwareScheduledExecutorService(name, delegate, ctxSvc, monitor);
    }

    @Override
    public ScheduledFuture<?> schedule(Runnable runnable, long delay, TimeUnit unit) {
        Runnable wrapped = wrap(runnable);
        Thread t = Thread.currentThread();
        // The last argument is true here, where the base class passes false, marking the work as
        // scheduled.
        if (null != monitor) {
            ((Wrapped) wrapped).workOwner = monitor.spawningWork(this, t, wrapped, runnable, true);
        } else {
            DefaultScheduledExecutorServiceProvider.LAZY.LOG.spawningWork(runnable, wrapped, this, t, true);
        }
        return ScheduledExecutorService.class.cast(es).schedule(wrapped, delay, unit);
    }

    @Override
    public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
        Callable wrapped = wrap(callable);
        Thread t = Thread.currentThread();
        if (null != monitor) {
            ((Wrapped) wrapped).workOwner = monitor.spawningWork(this, t, wrapped, callable, true);
        } else {
            DefaultScheduledExecutorServiceProvider.LAZY.LOG.spawningWork(callable, wrapped, this, t, true);
        }
        // A Callable is only ever run once after its delay; there is no periodic form for results.
        return ScheduledExecutorService.class.cast(es).schedule(wrapped, delay, unit);
    }

    @Override
    public ScheduledFuture<?> scheduleAtFixedRate(Runnable runnable, long initDelay, long delay, TimeUnit unit) {
        // One wrapper serves every run of a periodic task, so its workOwner is reported started
        // and completed on each run, and its context is rebuilt from the previous run's context
        // each time. A run that throws surfaces as PlatformRuntimeException, and the JDK scheduler
        // then suppresses all later runs.
        Runnable wrapped = wrap(runnable);
        Thread t = Thread.currentThread();
        if (null != monitor) {
            ((Wrapped) wrapped).workOwner = monitor.spawningWork(this, t, wrapped, runnable, true);
        } else {
            DefaultScheduledExecutorServiceProvider.LAZY.LOG.spawningWork(runnable, wrapped, this, t, true);
        }
        return ScheduledExecutorService.class.cast(es).scheduleAtFixedRate(wrapped, initDelay, delay, unit);
    }

    @Override
    public ScheduledFuture<?> scheduleWithFixedDelay(Runnable runnable, long initDelay, long delay, TimeUnit unit) {
        Runnable wrapped = wrap(runnable);
        Thread t = Thread.currentThread();
        if (null != monitor) {
            ((Wrapped) wrapped).workOwner = monitor.spawningWork(this, t, wrapped, runnable, true);
        } else {
            DefaultScheduledExecutorServiceProvider.LAZY.LOG.spawningWork(runnable, wrapped, this, t, true);
        }
        // Same as scheduleAtFixedRate, except the delegate measures delay from the end of each run
        // rather than from each start.
        return ScheduledExecutorService.class.cast(es).scheduleWithFixedDelay(wrapped, initDelay, delay, unit);
    }
}
