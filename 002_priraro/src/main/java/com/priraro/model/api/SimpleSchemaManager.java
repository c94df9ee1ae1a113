package com.priraro.model.api;

/**
 * Finds the schema provider of a type name.
 */
public interface SimpleSchemaManager {

  /**
   * @throws IllegalArgumentException when the type is not registered
   */
  ResourceSchemaProvider getResourceSchemaProvider(String type);
}
