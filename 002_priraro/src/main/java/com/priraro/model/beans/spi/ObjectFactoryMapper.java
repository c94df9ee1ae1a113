package com.priraro.model.beans.spi;

import com.priraro.model.beans.ObjectFactory;

/**
 * Finds the object factory of a "magnet-type" name.
 */
public interface ObjectFactoryMapper {

  /** The factory, or null when the type is unknown. */
  ObjectFactory<?> getFactoryForType(String typeName);
}
