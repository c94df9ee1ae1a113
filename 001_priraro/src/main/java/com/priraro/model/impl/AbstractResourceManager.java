/*
 * Serves the schema half of ResourceManager by passing each lookup on to the injected
 * ResourceSchemaManager, calling get() on its Reference every time instead of caching the result.
 * Subclasses supply the resource operations themselves, and they can use setUriIfWriteable to set
 * a URI on entities that accept one.
 */
package com.priraro.model.impl;

import com.priraro.api.MagnetUri;
import com.priraro.attributes.api.AttributeSchema;
import com.priraro.common.api.Reference;
import com.priraro.model.api.Resource;
import com.priraro.model.api.ResourceManager;
import com.priraro.model.api.ResourceQueryBuilder;
import com.priraro.model.api.ResourceSchemaManager;
import com.priraro.model.api.ResourceSchemaProvider;
import com.priraro.model.api.ResourceWriteable;
import com.priraro.model.impl.attributes.ResourceQueryBuilderImpl;
import com.priraro.spi.impl.AbstractServiceConnector;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

/**
 * Base class implementation for model providers.
 */
public abstract class AbstractResourceManager extends AbstractServiceConnector<ResourceManager> implements ResourceManager {

  /**
   * Must be injected before any method runs, because every method here dereferences it directly.
   */
  @Inject
  protected Reference<ResourceSchemaManager> schemaManager;

  @Override
  public Set<String> getSupportedTypes() {
    return schemaManager.get().getSupportedTypes();
  }

  @Override
  public Set<Class<?>> getSupportedClasses() {
    return schemaManager.get().getSupportedClasses();
  }

  @Override
  public ResourceQueryBuilder getQueryBuilder(Class<? extends Resource> targetClass) {
    ResourceSchemaProvider osp = null;
    // For the generic Resource class no schema is looked up, so the query builder is created with
    // a null provider; any other class gets its provider from the schema manager.
    if (targetClass != Resource.class)  {
      osp = schemaManager.get().getSchema(targetClass);
    }
    return new ResourceQueryBuilderImpl(schemaManager.get(), osp);
  }

  @Override
  public ResourceSchemaProvider getSchema(Class<?> clazz) {
    return schemaManager.get().getSchema(clazz);
  }

  @Override
  public ResourceSchemaProvider getResourceSchemaProvider(String type) {
    return schemaManager.get().getResourceSchemaProvider(type);
  }

  @Override
  public AttributeSchema getAttributeSchema(String type) {
    final ResourceSchemaProvider rsp = getResourceSchemaProvider(type);
    // A null provider yields a null schema instead of a NullPointerException.
    return null == rsp ? null : rsp.getAttributeSchema();
  }

  @Override
  public List<ResourceSchemaProvider> getSchemas(String type) {
    return schemaManager.get().getSchemas(type);
  }

  @Override
  public Collection<ResourceSchemaProvider> getAllSchemas() {
    return schemaManager.get().getAllSchemas();
  }

  @Override
  public List<ResourceSchemaProvider> getSchemas(Class<?> baseInterface) {
    return schemaManager.get().getSchemas(baseInterface);
  }

  @Override
  public boolean isReady() {
    return schemaManager.get().isReady();
  }

  /**
   * If the entity is {@link ResourceWriteable} then set the uri on it.
   *
   * @param entity    The entity instance.
   * @param entityUri The entity URI.
   */
  protected void setUriIfWriteable(Resource entity, MagnetUri entityUri) {
    // Entities that are not writeable, including a null entity (isInstance returns false for
    // null), are silently left unchanged.
    if (ResourceWriteable.class.isInstance(entity)) {
      ResourceWriteable toUpdate = ResourceWriteable.class.cast(entity);
      toUpdate.setMagnetUri(entityUri);
    }
  }

}
