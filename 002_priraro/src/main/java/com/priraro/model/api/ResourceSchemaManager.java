package com.priraro.model.api;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Registry of the schema providers, by type name and by class.
 */
@com.priraro.inject.Contract
public interface ResourceSchemaManager extends SimpleSchemaManager {

  Set<String> getSupportedTypes();

  Set<Class<?>> getSupportedClasses();

  Collection<ResourceSchemaProvider> getAllSchemas();

  /**
   * @throws IllegalArgumentException when the class is not registered
   */
  ResourceSchemaProvider getSchema(Class<?> clazz);

  /** The providers of the type and of its subtypes. */
  List<ResourceSchemaProvider> getSchemas(String type);

  /** The providers of the classes assignable to the given one. */
  List<ResourceSchemaProvider> getSchemas(Class<?> baseInterface);

  boolean isReady();
}
