/*
 * Holds the persister names and the tag keys for a call's correlation id and result timeout; only
 * subclasses or same-package code can create an instance.
 */
package com.priraro.async.spi;

public class Constants {
  public static final String DURABLE_PERSISTER = "durable";
  public static final String TRANSIENT_PERSISTER = "in-memory";

  public static final String TAG_CORRELATION_ID = "X-Magnet-Correlation-id";
  public static final String TAG_RESULT_TIMEOUT_MILLIS = "X-Magnet-Result-Timeout";

  /**
   * not meant for instantiation
   */
  protected Constants() {
  }
}
