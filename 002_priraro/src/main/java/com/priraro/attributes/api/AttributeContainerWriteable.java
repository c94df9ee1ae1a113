package com.priraro.attributes.api;

import java.util.Map;

/**
 * The writable side of an attribute container.
 */
public interface AttributeContainerWriteable extends AttributeContainer {

  void setSchema(AttributeSchema newSchema);

  void setAttribute(String key, Object value);

  void applyAttributes(Map<String, Object> keyValuePairs);

  void setSparse(boolean isSparse);

  /** Marks the container as holding an update; returns the previous setting. */
  boolean setForUpdate(boolean isForUpdate);

  void setModified();

  void setModified(boolean value);

  void setReadOnly();
}
