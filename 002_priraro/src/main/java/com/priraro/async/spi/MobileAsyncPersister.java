/*
 * Contract for storing AsyncOp records: single records are read, written and deleted by operation
 * id, all or a filtered subset can be listed as an IterableResource, and per-queue calls report
 * queues with open tasks or clear their completed or pending ops.
 */
package com.priraro.async.spi;

import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.api.IterableResource;
import com.priraro.inject.Contract;

import java.util.Set;

@Contract
public interface MobileAsyncPersister {
  public AsyncOp getAsyncOp(final String operationId) throws PlatformRuntimeException;

  public void setAsyncOp(final AsyncOp op) throws PlatformRuntimeException;

  public void deleteAsyncOp(final String operationId) throws PlatformRuntimeException;

  public void reset() throws PlatformRuntimeException;

  public IterableResource<AsyncOp> getAllAsyncOps() throws PlatformRuntimeException;

  /**
   * Filtered form of getAllAsyncOps; openTasks is a boxed Boolean, so callers may pass null as well
   * as true or false.
   */
  public IterableResource<AsyncOp> getAllAsyncOps(String queueName, String action, String methodName,
      String requestHash, Boolean openTasks) throws PlatformRuntimeException;

  /**
   * Returns the queues that still have open tasks as a Set, so each queue name appears once.
   */
  public Set<String> getQueueNamesHavingOpenTasks() throws PlatformRuntimeException;

  public void clearCompletedOps(String queueName) throws PlatformRuntimeException;

  public void clearPendingOps(String queueName) throws PlatformRuntimeException;

}
