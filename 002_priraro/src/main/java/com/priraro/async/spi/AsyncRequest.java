package com.priraro.async.spi;

import com.priraro.async.Call;

import java.util.Date;

/**
 * A reference that can be used to ask for the result of a call.
 */
public interface AsyncRequest extends Call<Object> {
  /**
   * @return the call id for this call.
   */
  @Override
  public String getId();

  /**
   * Get the state of the request
   *
   * @return the state of the call.
   */
  @Override
  public State getState();

  /**
   * @return the expiry time for any kind of handling of this particular request
   */
  public Date getRequestExpiryTime();

  /**
   * @return the expiry time for any kind of handling of this particular request AND its associated
   *         result
   */
  public Date getResultExpiryTime();

  /**
   * @return the string representation of the queue name this call is associated with, otherwise
   *         AsyncManager.NO_QUEUE for the default, no-constraint queue.
   */
  public String getQueueName();

  /**
   * @return the token (if any) associated with this call.
   */
  @Override
  public String getToken();


  /**
   * @return the description (if any) associated with this call
   */
  public String getDescription();
}
