/*
 * Supplies one shared, context-aware executor service named "multi". The first call to get builds
 * a cached thread pool that uses this class as its thread factory and wraps it with
 * ContextAwareExecutorService, passing the context service and the optional work monitor. Every
 * later get variant returns that same instance, and preDestroy shuts it down. Each new pool thread
 * is made a daemon and numbered, then reported to the monitor if one is injected, or logged
 * directly if not.
 */
package com.priraro.concurrent.impl;

import com.priraro.common.SimpleReference;
import com.priraro.common.api.Reference;
import com.priraro.concurrent.WorkMonitor;
import com.priraro.context.api.ContextService;
import com.priraro.core.api.PreDestroy;
import com.priraro.inject.ContextualDependency;
import com.priraro.inject.ContextualProvider;
import com.priraro.inject.ExternalContracts;
import com.priraro.inject.Optional;
import com.priraro.inject.ServiceRank;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

@Singleton
@Named("multi")
@ServiceRank(4)
@ExternalContracts({ExecutorService.class, Executor.class})
public class MultiExecutorServiceProvider
    implements ContextualProvider<ExecutorService>,
               PreDestroy,
               ThreadFactory {

  @Inject
  private ContextService ctxSvc;

  @Inject
  @Optional
  private WorkMonitor monitor;

  // Volatile so that the unlocked null check in get sees a fully built service after another
  // thread publishes it.
  private volatile ExecutorService es;

  // Static, so thread numbers keep rising across all instances: the first thread is
  // magnet-multi-1, the next magnet-multi-2.
  private static AtomicInteger tCount = new AtomicInteger();

  @Override
  public ExecutorService get() {
    if (null == es) {
      synchronized (this) {
        if (null == es) {

          ExecutorService ex = Executors.newCachedThreadPool(this);
          es = ContextAwareExecutorService.create("multi", ex, ctxSvc, monitor);
        }
      }
    }
    return es;
  }

  @Override
  public ExecutorService get(ContextualDependency ipCtx) {
    return get();
  }

  @Override
  public Reference<ExecutorService> getProvider(ContextualDependency ipCtx) {
    return new SimpleReference<ExecutorService>(get());
  }

  // If get was never called there is no pool, so nothing is shut down.
  @Override
  public void preDestroy() {
    if (null != es) {
      es.shutdown();
    }
  }

  @Override
  public Thread newThread(Runnable r) {
    Thread t = new Thread(r);
    t.setName("magnet-multi-" +
              tCount.incrementAndGet());
    t.setDaemon(true);

    // The monitor is optional, so without it the thread creation is only logged.
    if (null != monitor) {
      monitor.spawningThread(t, r, this);
    } else {
      DefaultScheduledExecutorServiceProvider.LAZY.LOG.spawningThread(t, r, this);
    }
    return t;
  }
}
