/*
 * Serializable resumable unit of work: resume returns FINISHED or RESUME_LATER, and setError and
 * getResult carry its outcome.
 */
package com.priraro.async.spi;

import java.io.Serializable;

public interface ResumableOperation<T> extends Serializable {

  public static enum ResumeDirective {
    FINISHED, RESUME_LATER
  }

  public ResumeDirective resume(final ResumableContext ctx) throws Exception;

  public void setError(final Throwable exc);

  public T getResult() throws Exception;
}
