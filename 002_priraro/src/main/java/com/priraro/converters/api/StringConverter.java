package com.priraro.converters.api;

/**
 * Converts text to values of one type.
 */
public interface StringConverter<T> {

  /**
   * @return the value, or null for null text
   */
  T valueOf(String text);
}
