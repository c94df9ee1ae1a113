package com.priraro.async.spi;

import com.priraro.inject.Contract;

import java.util.concurrent.TimeUnit;

/**
 * Setters accept a value in any TimeUnit, while the getters are specified in seconds. Code reading
 * a timeout back must not assume the unit it was set with. Changes are made durable through
 * commit.
 */
@Contract
public interface AsyncManagerConfigPreferences {
  /**
   * Calls are not tracked in durable storage unless reliability is requested through the options.
   */
  public static final boolean DEFAULT_IS_RELIABLE = false;

  /**
   * @return the name of the queue to apply these configurations to.
   */
  public String getQueueName();

  /**
   * Setup the default timeout for when a request (or result, where applicable) should be considered
   * to have expired. The timeout is absolute and is action independent.
   *
   * @param timeout the amount of time to use
   * @param unit    the unit to use in conjunction with timeout
   */
  public void setDefaultRequestTimeout(Long timeout, TimeUnit unit);

  /**
   * @return the default request timeout in seconds
   */
  public Long getDefaultRequestTimeoutInSecs();

  /**
   * Setup the default timeout for when a result should be considered to have expired. The timeout is
   * applied at the request under the assumption that a result should be expirable. The timeout is
   * absolute and is action independent.
   *
   * @param timeout the amount of time to use.
   * @param unit    the unit to use in conjunction with timeout
   */
  public void setDefaultResultTimeout(Long timeout, TimeUnit unit);

  /**
   * @return the default result timeout in seconds
   */
  public Long getDefaultResultTimeoutInSecs();

  /**
   * Perform the commit of the changes made.
   */
  public void commit();
}
