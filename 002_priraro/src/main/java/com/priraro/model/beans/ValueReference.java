package com.priraro.model.beans;

import com.priraro.model.reflection.Type;

/**
 * A property value that may be fetched later.
 */
public interface ValueReference<T> {

  Type<T> getType();

  /** Whether the value has been fetched. */
  boolean isMaterialized();

  T get();
}
