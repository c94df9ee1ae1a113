/*
 * Holds the options of one reliable call in plain fields, set by fluent setters that each return
 * this same instance so calls can chain, and read back through getters. Durations come in as an
 * amount plus a TimeUnit and are kept in milliseconds. Fields that are never set stay null, except
 * ignoreAgeIfOffline, which defaults to false.
 */
package com.priraro.async.impl;

import com.priraro.async.Constraint;
import com.priraro.async.ReliableCallOptions;
import com.priraro.async.StateListener;

import java.util.concurrent.TimeUnit;

public class ReliableCallOptionsImpl extends ReliableCallOptions {
  protected Class<? extends Constraint> constraint;
  protected Long cacheAgeInMillis;
  /**
   * Null until setCacheAge runs, which always sets it to true; no method here sets it to false.
   */
  protected Boolean useCacheIfOffline;
  protected boolean ignoreAgeIfOffline;
  protected String token;
  public String queueName;
  protected Long requestTimeoutInMillis;
  private Class<? extends StateListener> stateListener;

  @Override
  public ReliableCallOptionsImpl setConstraint(Class<? extends Constraint> value) {
    this.constraint = value;
    return this;
  }

  public Class<? extends Constraint> getConstraint() {
    return this.constraint;
  }

  @Override
  public ReliableCallOptionsImpl setCacheAge(long timeout, TimeUnit unit, boolean ignoreAgeIfOffline) {
    // TimeUnit.convert truncates and saturates at Long.MAX_VALUE on overflow: 90 seconds becomes
    // 90000, while 1500 microseconds becomes 1.
    this.cacheAgeInMillis = TimeUnit.MILLISECONDS.convert(timeout, unit);
    this.useCacheIfOffline = true;
    this.ignoreAgeIfOffline = ignoreAgeIfOffline;
    return this;
  }

  public Long getCacheAgeInMillis() {
    return this.cacheAgeInMillis;
  }

  public Boolean useCacheIfOffline() {
    return this.useCacheIfOffline;
  }

  /**
   * Autoboxes the primitive field, so unlike useCacheIfOffline this never returns null.
   */
  public Boolean ignoreCacheAgeIfOffline() {
    return this.ignoreAgeIfOffline;
  }

  /**
   * Declared to return the base type, so a chain continuing after this call needs a cast to reach
   * the getters of this class.
   */
  @Override
  public ReliableCallOptions setToken(String token) {
    this.token = token;
    return this;
  }

  public String getToken() {
    return this.token;
  }

  @Override
  public ReliableCallOptions setQueueName(String queueName) {
    this.queueName = queueName;
    return this;
  }

  public String getQueueName() {
    return this.queueName;
  }

  @Override
  public ReliableCallOptions setCallTimeout(long timeout, TimeUnit unit) {
    this.requestTimeoutInMillis = TimeUnit.MILLISECONDS.convert(timeout, unit);
    return this;
  }

  public Long getRequestTimeoutInMillis() {
    return this.requestTimeoutInMillis;
  }

  @Override
  public ReliableCallOptions setStateListener(Class<? extends StateListener> listener) {
    this.stateListener = listener;
    return this;
  }

  public Class<? extends StateListener> getStateListener() {
    return this.stateListener;
  }
}
