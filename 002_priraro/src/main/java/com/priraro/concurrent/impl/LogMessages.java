/*
 * Declares the log calls used by the work monitor and executor providers; the LogBundle interface
 * maps each method to a numbered code, a severity and a message whose {n} slots take the method's
 * arguments in order.
 */
package com.priraro.concurrent.impl;

import com.priraro.i18n.Code;
import com.priraro.i18n.Level;
import com.priraro.i18n.LogBundle;
import com.priraro.i18n.Message;
import com.priraro.i18n.Severity;
import com.priraro.i18n.Thrown;

@LogBundle
public interface LogMessages {

  /**
   * Has no message template; the Thrown annotation marks it as reporting the given throwable at
   * SEVERE.
   */
  @Code(1)
  @Severity(Level.SEVERE)
  @Thrown
  void invocationError(Throwable t);

  @Code(2)
  @Severity(Level.FINE)
  @Message("Spawning new thread: {0} for runnable: {1} and executor: {2}")
  void spawningThread(Thread t, Object runnable, Object executor);

  @Code(3)
  @Severity(Level.FINE)
  @Message("Starting: {0} - wrapped: {1} on executor: {2}; invoked from thread: {3}; repeating: {4}")
  void spawningWork(Object callableOrRunnable, Object callableOrRunnableDelegate, Object executor, Thread spawningThread, boolean repeating);

  @Code(4)
  @Severity(Level.FINE)
  @Message("Started Running: {0} - wrapped: {1} on thread: {2}")
  void startedRunning(Object callableOrRunnable, Object callableOrRunnableDelegate, Thread workerThread);

  @Code(5)
  @Severity(Level.FINE)
  @Message("Finished Running: {0} - wrapped: {1} on thread: {2}; throwable: {3}; repeatCount: {4}")
  void completedRunning(Object callableOrRunnable, Object callableOrRunnableDelegate, Thread workerThread, Throwable error, long repeatCount);
}
