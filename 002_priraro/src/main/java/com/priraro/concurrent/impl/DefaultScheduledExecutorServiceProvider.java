/*
 * Supplies context-aware executors for injection, choosing one by the requested name and contract.
 * Each of the three executors is created lazily, with double-checked locking on its volatile
 * field. Each one wraps a JDK executor whose threads come from _newThread. preDestroy shuts down
 * and clears whichever executors exist, so a later request builds new ones.
 */
package com.priraro.concurrent.impl;

import com.priraro.common.SimpleReference;
import com.priraro.common.api.Reference;
import com.priraro.common.api.SupportedTargets;
import com.priraro.concurrent.WorkMonitor;
import com.priraro.context.api.ContextService;
import com.priraro.core.api.PreDestroy;
import com.priraro.i18n.PlatformLogMessages;
import com.priraro.inject.ContextualDependency;
import com.priraro.inject.ContextualProvider;
import com.priraro.inject.ExternalContracts;
import com.priraro.inject.Optional;
import com.priraro.inject.ServiceRank;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@ExternalContracts({ExecutorService.class, ScheduledExecutorService.class, Executor.class})
@SupportedTargets({ExecutorService.class, ScheduledExecutorService.class, Executor.class})
@ServiceRank(4)
public class DefaultScheduledExecutorServiceProvider implements ContextualProvider<ExecutorService>, PreDestroy {

    // Core pool size of the "multi" scheduled executor.
    private final static int CAPACITY = 3;

    @Inject
    private ContextService ctxSvc;

    // When no WorkMonitor is bound this stays null, and tasks and threads are logged instead.
    @Inject
    @Optional
    private WorkMonitor monitor;

    private volatile ExecutorService es;
    private volatile ScheduledExecutorService scheduledEs, multiScheduledEs;

    // Holder class whose log and counters are initialised on first use, not when the provider
    // loads. Each counter numbers the threads of one executor, so the first thread of the single
    // scheduled executor is named "magnet-scheduled-1".
    static class LAZY {

        public final static LogMessages LOG = PlatformLogMessages.get(LogMessages.class);
        private static AtomicInteger tEsCount = new AtomicInteger();
        private static AtomicInteger tScheduledEsCount = new AtomicInteger();
        private static AtomicInteger tMultiScheduledEsCount = new AtomicInteger();
    }

    @Override
    public ExecutorService get() {
        // The unsynchronised read serves the common case. The second check inside the lock keeps
        // two racing callers from creating two executors, and volatile publishes the finished
        // instance to other threads.
        if (null == scheduledEs) {
            synchronized (this) {
                if (null == scheduledEs) {
                    scheduledEs = ContextAwareScheduledExecutorService.create("scheduled", Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                        @Override
                        public Thread newThread(Runnable runnable) {
                            String name = "magnet-scheduled-" + LAZY.tScheduledEsCount.incrementAndGet();
                            return _newThread(runnable, name);
                        }
                    }), ctxSvc, monitor);
                }
            }
        }
        return scheduledEs;
    }

    @Override
    public ExecutorService get(ContextualDependency ipCtx) {
        // Branches are checked in order. "multi" with ScheduledExecutorService gives the pooled
        // executor. A null, empty or "scheduled" name with ScheduledExecutorService gives the
        // single scheduled executor. A null or empty name with any other contract gives the
        // single-thread executor. Anything else gives null. For example, "multi" requested as
        // ExecutorService fails all three checks and yields null.
        String name = ipCtx.getName();
        if (null != name && "multi".equals(name) && ScheduledExecutorService.class == ipCtx.getContractNeeded()) {
            if (null == multiScheduledEs) {
                synchronized (this) {
                    if (null == multiScheduledEs) {
                        String n = "multi-scheduled";
                        multiScheduledEs = ContextAwareScheduledExecutorService.create(n, Executors.newScheduledThreadPool(CAPACITY, new ThreadFactory() {
                            @Override
                            public Thread newThread(Runnable runnable) {
                                String name = "magnet-multi-scheduled-" + LAZY.tMultiScheduledEsCount.incrementAndGet();
                                return _newThread(runnable, name);
                            }
                        }), ctxSvc, monitor);
                    }
                }
            }
            return multiScheduledEs;
        } else if ((null == name || "".equals(name) || "scheduled".equals(name))
                && ScheduledExecutorService.class == ipCtx.getContractNeeded()) {
            return get();
        } else if (null == name || "".equals(name)) {
            if (null == es) {
                synchronized (this) {
                    if (null == es) {
                        es = ContextAwareScheduledExecutorService.create("scheduled", Executors.newSingleThreadExecutor(new ThreadFactory() {
                            @Override
                            public Thread newThread(Runnable runnable) {
                                String name = "magnet-es-" + LAZY.tEsCount.incrementAndGet();
                                return _newThread(runnable, name);
                            }
                        }), ctxSvc, monitor);
                    }
                }
            }
            return es;
        } else {
            return null;
        }
    }

    @Override
    public Reference<ExecutorService> getProvider(ContextualDependency ipCtx) {
        ExecutorService es = get(ipCtx);
        // A null executor becomes a null reference rather than a reference holding null.
        return null == es ? null : new SimpleReference<>(es);
    }

    @Override
    public void preDestroy() {
        // shutdown lets already queued tasks finish but accepts no new ones. Clearing each field
        // means a later get creates a fresh executor instead of returning a stopped one.
        if (null != multiScheduledEs) {
            multiScheduledEs.shutdown();
            multiScheduledEs = null;
        }
        if (null != scheduledEs) {
            scheduledEs.shutdown();
            scheduledEs = null;
        }
        if (null != es) {
            es.shutdown();
            es = null;
        }
    }

    // Threads are daemons, so they do not keep the JVM alive, and they run at maximum priority.
    // The monitor or log is told of each thread before it is returned unstarted to the executor.
    protected Thread _newThread(Runnable r, String name) {
        Thread t = new Thread(r);
        t.setName(name);
        t.setPriority(Thread.MAX_PRIORITY);
        t.setDaemon(true);
        if (null != monitor) {
            monitor.spawningThread(t, r, this);
        } else {
            LAZY.LOG.spawningThread(t, r, this);
        }
        return t;
    }
}
