/*
 * Carries a creation and a last-resume Date fixed at construction. The dependency methods do
 * nothing: both add variants always return false for any ids, and removal ignores its arguments.
 */
package com.priraro.async.impl;

import com.priraro.async.spi.ResumableContext;

import java.util.Date;

public class ResumableContextImpl implements ResumableContext {
  private final Date creationDate;
  private final Date lastResumeDate;

  public ResumableContextImpl(Date creationDate, Date lastResumeDate) {
    this.creationDate = creationDate;
    this.lastResumeDate = lastResumeDate;
  }

  @Override
  public boolean addDependencyOnAll(String... callIds) {
    return false;
  }

  @Override
  public boolean addDependencyOnAny(String... callIds) {
    return false;
  }

  @Override
  public void removeDependencyOn(String... callIds) {
  }

  @Override
  public Date getCreationTime() {
    return creationDate;
  }

  @Override
  public Date getLastResumeTime() {
    return lastResumeDate;
  }

}
