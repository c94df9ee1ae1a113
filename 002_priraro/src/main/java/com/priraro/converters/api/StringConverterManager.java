package com.priraro.converters.api;

import com.priraro.inject.Contract;

/**
 * Finds the string converter of a type.
 */
@Contract
public interface StringConverterManager {

  /**
   * @return the converter for the type, or null when there is none
   */
  <T> StringConverter<? extends T> getStringConverter(Class<T> type);
}
