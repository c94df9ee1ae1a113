package com.priraro.context.api;

import com.priraro.inject.Contract;

import java.util.concurrent.Callable;

/**
 * Thread-bound contexts: work runs with a context made current on its thread.
 */
@Contract
public interface ContextService {

  /**
   * @return the context current on the calling thread, or null
   */
  Context getCurrentContext();

  /**
   * @return a builder whose parent is the calling thread's current context, if any
   */
  ContextBuilder createBuilder();

  /**
   * Runs the work with ctx as the current context, then restores the previous one. A null ctx
   * runs the work in the calling thread's context.
   */
  void runInContext(Context ctx, Runnable work);

  <T> T callInContext(Context ctx, Callable<T> work) throws Exception;
}
