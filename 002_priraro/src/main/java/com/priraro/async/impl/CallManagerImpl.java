/*
 * Exposes call management by passing each method to the AsyncManager fetched from the injected
 * Reference at call time, so it holds no state of its own.
 */
package com.priraro.async.impl;

import com.priraro.async.Call;
import com.priraro.async.CallManager;
import com.priraro.async.spi.AsyncManager;
import com.priraro.common.api.Reference;

import java.util.Collection;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class CallManagerImpl
    implements CallManager {

  @Inject
  private Reference<AsyncManager> mAsyncMgrRef;

  @Override
  public void clearCache() {
    mAsyncMgrRef.get().clearCache();
  }

  @Override
  public void cancelAllPendingCalls() {
    mAsyncMgrRef.get().cancelAllPendingRequests();
  }

  @Override
  public void cancelAllPendingCalls(String queueName) {
    mAsyncMgrRef.get().cancelAllPendingRequests(queueName);
  }

  @Override
  public Collection<Call<?>> getAllPendingCalls() {
    // Raw casts relabel the manager's pending requests as Calls without copying them; the casts
    // are unchecked, so the element types are not verified here.
    return (Collection)mAsyncMgrRef.get().getAllPendingRequests();
  }

  @Override
  public Collection<Call<?>> getAllPendingCalls(String queueName) {
    return (Collection)mAsyncMgrRef.get().getAllPendingRequests(queueName);
  }

  @Override
  public Call<?> getCall(String correlationId) {
    return mAsyncMgrRef.get().getRequest(correlationId);
  }

  @Override
  public void reset() {
    mAsyncMgrRef.get().reset();
  }

  @Override
  public void run() {
    mAsyncMgrRef.get().run();
  }
}
