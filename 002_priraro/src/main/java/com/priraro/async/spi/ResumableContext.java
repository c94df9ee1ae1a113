/*
 * Lets a resumed operation add or drop dependencies on other operation ids and read its creation
 * and last-resume times.
 */
package com.priraro.async.spi;

import java.util.Date;

public interface ResumableContext {

  public boolean addDependencyOnAll(final String... operationIds);

  public boolean addDependencyOnAny(final String... operationIds);

  public void removeDependencyOn(final String... operationIds);

  public Date getCreationTime();

  public Date getLastResumeTime();
}
