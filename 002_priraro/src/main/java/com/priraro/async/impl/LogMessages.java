/*
 * Declares the async module's log messages as methods of a @LogBundle interface, each tagged with
 * a @Code and a @Severity level; the persister calls persisting and unexpectedCreation through
 * AsyncManagerImpl.LAZY.LOG. Codes run from 1 to 42 with no gaps or repeats, so a new message
 * takes the next free number. Every method with a Throwable parameter is marked @Thrown and takes
 * the throwable as its last argument.
 */
package com.priraro.async.impl;

import com.priraro.async.Constraint;
import com.priraro.attributes.api.Data;
import com.priraro.i18n.Code;
import com.priraro.i18n.Level;
import com.priraro.i18n.LimitInvocations;
import com.priraro.i18n.LogBundle;
import com.priraro.i18n.Severity;
import com.priraro.i18n.Thrown;

@LogBundle
public interface LogMessages 
{
  @Code(1)
  @Severity(Level.SEVERE)
  @Thrown
  void swallowing(Throwable thrown);
  
  @Code(2)
  @Severity(Level.INFO)
  void notCompleted(Object ao);
  
  @Code(3)
  @Severity(Level.INFO)
  void running(Object ao);
  
  @Code(4)
  @Severity(Level.INFO)
  void timedOut(Object ao);
  
  @Code(5)
  @Severity(Level.INFO)
  void cancelled(Object ao);
  
  @Code(6)
  @Severity(Level.INFO)
  void looperStarting(String tag, Object looper, long timeMillis);
  
  @Code(7)
  @Severity(Level.INFO)
  void looperFinished(String tag, Object looper, long timeMillis);

  /**
   * Called by InMemoryMobileAsyncPersister.setAsyncOp at the start of every write, whether create
   * or update.
   */
  @Code(8)
  @Severity(Level.FINE)
  void persisting(Object op);

  @Code(9)
  @Severity(Level.SEVERE)
  @Thrown
  void unableToRecordStartTime(Object op, Throwable fault);

  @Code(10)
  @Severity(Level.SEVERE)
  @Thrown
  void unableToEvict(Object op, Throwable fault);
  
  @Code(11)
  @Severity(Level.INFO)
  void onConnectionEvent(boolean connected);
  
  @Code(12)
  @Severity(Level.SEVERE)
  @Thrown
  void unableToNotifyReliableListener(Throwable fault);

  @Code(13)
  @Severity(Level.SEVERE)
  @Thrown
  void unableToClearCache(Throwable fault);
  
  @Code(14)
  @Severity(Level.SEVERE)
  @Thrown
  void unableToClearConfiguration(String queueName, Throwable fault);
  
  @Code(15)
  @Severity(Level.SEVERE)
  @Thrown
  void unableToPreLoadWorkFromStorage(String queueName, Throwable fault);
  
  @Code(16)
  @Severity(Level.SEVERE)
  @Thrown
  void unableToRecordOperation(String correlationId, Object persisterKind, Throwable fault);
  
  @Code(17)
  @Severity(Level.SEVERE)
  @Thrown
  void unableToReadFromCacheStorage(String correlationId, Throwable fault);
  
  @Code(18)
  @Severity(Level.INFO)
  @Thrown
  void remoteException(Throwable fault);
  
  @Code(19)
  @Severity(Level.SEVERE)
  @Thrown
  void unableToLoadClass(String name, Class<?> extensionPoint, Throwable fault);
  
  /**
   * One of two SEVERE messages without a Throwable, the other being
   * contextServiceNotAvailable_notReliableWithServer.
   */
  @Code(20)
  @Severity(Level.SEVERE)
  void internalError(String message);
  
  @Code(21)
  @Severity(Level.WARNING)
  void unableToSpawnRepear();
  
  @Code(22)
  @Severity(Level.FINE)
  void starting();
  
  @Code(23)
  @Severity(Level.FINE)
  void started();
  
  @Code(24)
  @Severity(Level.FINE)
  void evictionReaperStarted();
  
  @Code(25)
  @Severity(Level.FINE)
  void evictionReaperFinished();
  
  @Code(26)
  @Severity(Level.SEVERE)
  @LimitInvocations(1)
  void contextServiceNotAvailable_notReliableWithServer();
  
  @Code(27)
  @Severity(Level.FINE)
  void requestNotReliableWithServer(String correlationId);
  
  @Code(28)
  @Severity(Level.FINE)
  void requestIsReliableWithServer(String correlationId);
  
  @Code(29)
  @Severity(Level.INFO)
  void servicingRequestFromCache(String correlationId);
  
  @Code(30)
  @Severity(Level.WARNING)
  void alreadyDoneIgnoringResult(Object op);

  /**
   * Called by setAsyncOp when an op carries a URI that is not yet in the store; the op has already
   * been added by then.
   */
  @Code(31)
  @Severity(Level.WARNING)
  void unexpectedCreation(Object op);
  
  @Code(32)
  @Severity(Level.WARNING)
  void localProblemWillRetryLater(Data detail);

  @Code(33)
  @Severity(Level.FINE)
  void allWereSkipped_waitingUntilConnectionStateChanges();

  @Code(34)
  @Severity(Level.FINE)
  void searchingForCachedValues(String queueName, String methodName, String requestHash);

  @Code(35)
  @Severity(Level.INFO)
  void resumingOperation(String correlationId);

  @Code(36)
  @Severity(Level.INFO)
  void constraintResponse_notAllowed(Constraint c);
  
  /**
   * Carries the current time alongside the queue name.
   */
  @Code(37)
  @Severity(Level.INFO)
  void queueIsPotentiallyBlocked(String queueName, long timeMillis);

  @Code(38)
  @Severity(Level.WARNING)
  void dataTypesNotSupported();
  
  @Code(39)
  @Severity(Level.WARNING)
  @Thrown
  void unableToStart(Throwable fault);

  @Code(40)
  @Severity(Level.WARNING)
  void dataPayloadWasNull(Object ao);
  
  @Code(41)
  @Severity(Level.FINE)
  void usingExecutorOnQueue(Object obj, String queueName);
  
  @Code(42)
  @Severity(Level.INFO)
  void looperScheduledInFutureSecs(int secs);
}
