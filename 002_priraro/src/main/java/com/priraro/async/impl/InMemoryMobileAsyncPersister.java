/*
 * Keeps async operations in memory in an insertion-ordered map keyed by URI; most writes replace
 * the whole map, so readers can iterate the current snapshot without locking. Writes run in
 * synchronized code: copyOnWrite adds or removes an op on a fresh copy and gives a URI to any op
 * that lacks one, while setAsyncOp updates known URIs in place. Lookups and filters scan every
 * entry, and the clear methods iterate one snapshot while removing ops through copyOnWrite.
 */
package com.priraro.async.impl;

import com.priraro.api.MagnetUri;
import com.priraro.async.spi.AsyncOp;
import com.priraro.async.spi.AsyncOpWriteable;
import com.priraro.async.spi.MobileAsyncPersister;
import com.priraro.common.PicoUtils;
import com.priraro.common.api.IterableResource;
import com.priraro.inject.NamedAlias;
import com.priraro.inject.ServiceRank;
import com.priraro.spi.impl.IterableCollection;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Singleton;

@Singleton
@NamedAlias("in-memory")
@ServiceRank(4)
public class InMemoryMobileAsyncPersister
  implements MobileAsyncPersister
{
  public static final String                         SVC_NAME     = "in-memory";

  /**
   * Volatile so that unsynchronized readers see a newly swapped-in copy.
   */
  private volatile LinkedHashMap<MagnetUri, AsyncOpWriteable> store = new LinkedHashMap<>();

  /**
   * Counts only ops added through copyOnWrite; ops that setAsyncOp adds under an unknown URI are
   * not counted, and reset sets the count to zero.
   */
  private AtomicLong         processedCount;

  public InMemoryMobileAsyncPersister() {
    processedCount = new AtomicLong();
  }

  protected synchronized void copyOnWrite(AsyncOp op, boolean add) {
    AsyncOpWriteable aow = AsyncOpWriteable.class.cast(op);
    LinkedHashMap<MagnetUri, AsyncOpWriteable> store = new LinkedHashMap<>(this.store);

    MagnetUri uri = op.getMagnetUri();

    if (null == uri) {
      // A new op gets a URI built from SVC_NAME and its correlation id, written back to the op so
      // that later setAsyncOp calls take the update path.
      uri = MagnetUri.create(SVC_NAME, op.getCorrelationId());
      aow.setMagnetUri(uri);
    }

    if (add) {
      Object o = store.put(uri, aow);
      // A fresh URI is expected to be absent; with assertions off, a duplicate replaces the old
      // entry.
      assert null == o;
      processedCount.incrementAndGet();
    }
    else {
      store.remove(uri);
    }

    this.store = store;
  }

  @Override
  public AsyncOp getAsyncOp(String correlationId) {
    // Linear scan in insertion order; the first op with an equal correlation id is returned.
    for (AsyncOpWriteable aow : store.values()) {
      if (PicoUtils.eq(correlationId, aow.getCorrelationId())) {
        return aow;
      }
    }

    return null;
  }

  @Override
  public void setAsyncOp(AsyncOp op) {
    AsyncManagerImpl.LAZY.LOG.persisting(op);

    MagnetUri uri = op.getMagnetUri();

    if (null == uri) {
      // no URI yet: treat as a create
      
      copyOnWrite(op,true);
    }
    else {
      // Updates to a known URI write into the current map in place rather than copying it;
      // an unknown URI is added to a copy.
      Object prev;

      synchronized (this) {
        prev = store.containsKey(uri) ? store.put(uri,AsyncOpWriteable.class.cast(op)) : null;

        if (null == prev) {
          LinkedHashMap<MagnetUri, AsyncOpWriteable> copy = new LinkedHashMap<>(store);
          copy.put(uri,AsyncOpWriteable.class.cast(op));
          store = copy;
        }
      }

      // Logged outside the lock, after the op has already been stored.
      if (null == prev) {
        AsyncManagerImpl.LAZY.LOG.unexpectedCreation(op);
      }
    }
  }

  @Override
  public void deleteAsyncOp(String correlationId) {
    AsyncOp op = getAsyncOp(correlationId);

    if (null != op) {
      copyOnWrite(op, false);
    }
  }

  @Override
  public IterableResource<AsyncOp> getAllAsyncOps() {
    return getAllAsyncOps(null, null, null, null, null);
  }

  @Override
  public IterableResource<AsyncOp> getAllAsyncOps(String queueName,
      String action, String methodName, String requestHash, Boolean openTasks)
  {
    List<AsyncOp> result = new LinkedList<AsyncOp>();

    // Each non-null argument narrows the result and a null one skips that test; for example,
    // queueName "q1" with openTasks TRUE keeps only q1 ops that have no completion time.
    for (Map.Entry<MagnetUri, AsyncOpWriteable> e : store.entrySet()) {
      AsyncOp op = e.getValue();

      if ((null != queueName) && !PicoUtils.eq(queueName, op.getQueueName())) {
        continue;
      }

      // The action argument is compared with Playback.NAME rather than with any field of the op,
      // so it keeps every op when equal and none otherwise.
      if ((null != action) && !PicoUtils.eq(action, Playback.NAME)) {
        continue;
      }

      if ((null != methodName) && !PicoUtils.eq(methodName, op.getMethodName())) {
        continue;
      }

      if ((null != requestHash) && !PicoUtils.eq(requestHash, op.getRequestHash())) {
        continue;
      }

      if (null != openTasks) {
        boolean isOpenTask = null == op.getCompletionTime();

        if (isOpenTask != openTasks) {
          continue;
        }
      }

      result.add(op);
    }

    // The list is built per call from one snapshot of store.
    return new IterableCollection(result,AsyncOp.class);
  }

  @Override
  public Set<String> getQueueNamesHavingOpenTasks() {
    Set<String> queueNames = new LinkedHashSet<String>();

    for (Map.Entry<MagnetUri, AsyncOpWriteable> e : store.entrySet()) {
      AsyncOp op = e.getValue();

      if (null == op.getCompletionTime()) {
        // Each queue name is collected once, in the order of its first open op.
        queueNames.add(op.getQueueName());
      }
    }

    return Collections.unmodifiableSet(queueNames);
  }

  @Override
  public void clearCompletedOps(String queueName) {
    // Iterating the old snapshot while copyOnWrite swaps in new maps avoids
    // ConcurrentModificationException; each removal copies the map once, and a null queueName
    // clears every queue.
    for (Map.Entry<MagnetUri, AsyncOpWriteable> e : store.entrySet()) {
      AsyncOp op = e.getValue();

      if ((null == queueName) || PicoUtils.eq(queueName, op.getQueueName())) {
        if (null != op.getCompletionTime()) {
          copyOnWrite(op, false);
        }
      }
    }
  }

  @Override
  public void clearPendingOps(String queueName) {
    for (Map.Entry<MagnetUri, AsyncOpWriteable> e : store.entrySet()) {
      AsyncOp op = e.getValue();

      if ((null == queueName) || PicoUtils.eq(queueName, op.getQueueName())) {
        if (null == op.getCompletionTime()) {
          copyOnWrite(op, false);
        }
      }
    }
  }

  @Override
  public void reset() {
    store.clear();
    processedCount.set(0);
  }

  public long getProcessedCount() {
    return processedCount.get();
  }
}
