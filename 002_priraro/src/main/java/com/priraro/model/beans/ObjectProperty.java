package com.priraro.model.beans;

import com.priraro.model.reflection.Type;

/**
 * One property of a bean type, read and written on bean instances.
 */
public interface ObjectProperty {

  String getName();

  String getDescription();

  Type<?> getType();

  Object get(Object instance);

  void set(Object instance, Object value);

  boolean supportsReferences();

  ValueReference<?> getReference(Object instance);

  void setReference(Object instance, ValueReference<?> value);
}
