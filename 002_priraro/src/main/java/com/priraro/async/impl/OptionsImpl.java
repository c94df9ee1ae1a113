/*
 * Mutable, chainable holder for per-call options: every setter stores a value and returns this so
 * calls can be chained, and plain getters expose the values. Defaults hold until a setter is
 * called: caching reliable, operations not reliable, cached values accepted, queue "no-queue", and
 * no timeouts, token, listener or constraint. Durations are stored in milliseconds, and listener
 * and constraint types are kept as class names rather than Class objects.
 */
package com.priraro.async.impl;

import com.priraro.async.Constraint;
import com.priraro.async.StateListener;
import com.priraro.async.spi.AsyncManager;

import java.util.concurrent.TimeUnit;

public class OptionsImpl
    implements AsyncManager.Options {
  public static final boolean DEFAULT_IS_RELIABLE_OPERATIONS           = false;

  public static final boolean DEFAULT_IS_RELIABLE_CACHING              = true;

  public static final boolean DEFAULT_USE_CACHE                        = true;

  private String              token;

  private String              description;

  private boolean             reliableOperations                       = DEFAULT_IS_RELIABLE_OPERATIONS;

  private boolean             reliableCaching                          = DEFAULT_IS_RELIABLE_CACHING;

  private String              listenerClassName;

  /**
   * Holds the listener object itself, unlike listenerClassName, which keeps only a type name.
   */
  private StateListener       transientListener;

  private boolean             acceptCacheValues                        = DEFAULT_USE_CACHE;

  private Long                acceptCachedValueToAgeMillis;

  /**
   * Also the value that queueName(null) restores, so getQueueName never returns null.
   */
  private String              queueName                                = "no-queue";

  private String              constraintClassName;

  private Long                requestTimeOutMillis;

  private Long                resultTimeoutMillis;
  
  private String              correlationId;
  
  private boolean             failFastOnConstraint;
  
  public AsyncManager.Options correlationId(String c) {
    correlationId = c;
    return this;
  }
  
  public String getCorrelationId() {
    return correlationId;
  }

  @Override
  public AsyncManager.Options token(String token) {
    this.token = token;
    return this;
  }

  public String getToken() {
    return token;
  }

  @Override
  public AsyncManager.Options reliable(boolean isReliable) {
    // Sets both flags to the same value; a later reliableOperations or reliableCaching call can
    // still change one of them on its own.
    return reliableOperations(isReliable).reliableCaching(isReliable);
  }

  @Override
  public AsyncManager.Options reliableOperations(boolean isReliable) {
    reliableOperations = isReliable;
    return this;
  }

  public boolean isReliableOperations() {
    return reliableOperations;
  }

  @Override
  public AsyncManager.Options reliableCaching(boolean isReliable) {
    reliableCaching = isReliable;
    return this;
  }

  public boolean isReliableCaching() {
    return reliableCaching;
  }

  @Override
  public <T extends StateListener> AsyncManager.Options listener(Class<T> clazz) {
    // Only the class name is kept, so the listener is named here, not instantiated; null clears
    // it.
    listenerClassName = (null == clazz ? null : clazz.getName());
    return this;
  }

  public String getListenerClassName() {
    return listenerClassName;
  }

  @Override
  public AsyncManager.Options transientListener(StateListener listener) {
    transientListener = listener;
    return this;
  }

  public StateListener getTransientListener() {
    return transientListener;
  }

  @Override
  public AsyncManager.Options acceptCachedValue(boolean allow) {
    acceptCacheValues = allow;
    return this;
  }

  public boolean shouldAcceptCachedValue() {
    return acceptCacheValues;
  }

  @Override
  public AsyncManager.Options acceptCachedValueToAge(Long age,
      TimeUnit unit) {
    // Converting to milliseconds truncates: 1500 microseconds becomes 1 and 999 becomes 0; a null
    // age clears the limit.
    acceptCachedValueToAgeMillis = (null == age ? null : Long.valueOf(TimeUnit.MILLISECONDS.convert(age, unit)));
    // Setting an age, even a null one, also switches acceptCachedValue on, undoing an earlier
    // acceptCachedValue(false).
    return acceptCachedValue(true);
  }

  public Long getAcceptCachedValueToAgeInMillis() {
    return acceptCachedValueToAgeMillis;
  }

  @Override
  public AsyncManager.Options queueName(String queueName) {
    this.queueName = (null == queueName ? "no-queue" : queueName);
    return this;
  }

  public String getQueueName() {
    return queueName;
  }

  @Override
  public AsyncManager.Options description(String description) {
    this.description = description;
    return this;
  }

  public String getDescription() {
    return description;
  }

  @Override
  public <T extends Constraint> AsyncManager.Options constraint(Class<T> clazz) {
    // Stored as a class name, like the listener; null clears any constraint.
    constraintClassName = (null == clazz ? null : clazz.getName());
    return this;
  }

  public String getConstraintClassName() {
    return constraintClassName;
  }

  @Override
  public AsyncManager.Options failFastOnConstraintNotAllowed(boolean b) {
    this.failFastOnConstraint = b;
    return this;
  }

  public boolean shouldFailFastOnConstraintNotAllowed() {
    return failFastOnConstraint;
  }
  
  @Override
  public AsyncManager.Options requestTimeout(Long timeout, TimeUnit unit) {
    // Null means no request timeout; otherwise MILLISECONDS.convert truncates and saturates, so 2
    // SECONDS becomes 2000 and a huge DAYS value caps at Long.MAX_VALUE.
    requestTimeOutMillis = (null == timeout ? null : Long.valueOf(TimeUnit.MILLISECONDS.convert(timeout, unit)));
    return this;
  }

  public Long getRequestTimeoutInMillis() {
    return requestTimeOutMillis;
  }

  @Override
  public AsyncManager.Options resultTimeout(Long timeout, TimeUnit unit) {
    // Converted the same way as the request timeout but stored separately, so either can be set
    // without the other.
    resultTimeoutMillis = (null == timeout ? null : Long.valueOf(TimeUnit.MILLISECONDS.convert(timeout, unit)));
    return this;
  }

  public Long getResultTimeoutInMillis() {
    return resultTimeoutMillis;
  }
}
