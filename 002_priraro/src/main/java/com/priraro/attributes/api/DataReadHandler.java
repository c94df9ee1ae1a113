package com.priraro.attributes.api;

/**
 * Told of a Data value that arrives apart from the object it belongs to (e.g. as a MIME part).
 */
public interface DataReadHandler {

  /**
   * @param target the object (bean or attribute container) the value belongs to
   * @param propertyName the property that receives the value
   * @param contentIdentifier the identifier of the payload
   */
  void registerDataReference(Object target, String propertyName, String contentIdentifier);
}
