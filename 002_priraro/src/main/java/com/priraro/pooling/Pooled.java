package com.priraro.pooling;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A pool of up to poolSize reusable resources, made with {@link #fetch()} when none is free.
 * Thread-safe: each resource serves one call at a time.
 *
 * @param <T> the pooled resource
 * @param <R> the result of the work done with a resource
 */
public abstract class Pooled<T, R> {

  /**
   * Work done with a borrowed resource.
   */
  public interface CallableWith<T, I, R> {
    R with(T resource, I input) throws Exception;
  }

  private final int poolSize;

  private final ConcurrentLinkedQueue<T> free = new ConcurrentLinkedQueue<T>();

  private final AtomicInteger freeCount = new AtomicInteger();

  public Pooled(int poolSize) {
    this.poolSize = poolSize;
  }

  /**
   * @return a new resource
   */
  public abstract T fetch() throws Exception;

  /**
   * Runs the work with a free resource, then returns the resource to the pool unless the pool is
   * full. A failure of fetch or of the work is thrown as ExecutionException; a resource whose work
   * failed is dropped.
   */
  public <I> R call(CallableWith<T, I, R> work, I input) throws ExecutionException {
    T resource = free.poll();
    try {
      if (null == resource) {
        resource = fetch();
      } else {
        freeCount.decrementAndGet();
      }
      R result = work.with(resource, input);
      if (freeCount.incrementAndGet() <= poolSize) {
        free.offer(resource);
      } else {
        freeCount.decrementAndGet();
      }
      return result;
    } catch (Exception e) {
      throw new ExecutionException(e);
    }
  }
}
