package com.priraro.model.spi.marshallers;

import com.priraro.inject.Contract;

/**
 * Finds the marshaller of a class and media type.
 */
@Contract
public interface MarshallerManager {

  /** The marshaller, or null when none handles the class in that media type. */
  <T> Marshaller<T> getMarshaller(Class<?> type, String mediaType);
}
