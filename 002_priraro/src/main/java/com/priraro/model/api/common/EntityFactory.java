package com.priraro.model.api.common;

import com.priraro.attributes.api.AttributeSchema;
import com.priraro.common.PlatformRuntimeException;
import com.priraro.model.api.EntityCreator;
import com.priraro.model.api.Resource;
import com.priraro.model.impl.DefaultEntityCreator;

/**
 * Static access to the entity creator.
 */
public final class EntityFactory {
  private static final EntityCreator CREATOR = new DefaultEntityCreator();

  private EntityFactory() {
  }

  public static EntityCreator getEntityCreator() {
    return CREATOR;
  }

  /** A new instance of an entity or node interface (or its Writeable). */
  @SuppressWarnings("unchecked")
  public static <T> T createEntity(Class<T> type) {
    return Resource.class.isAssignableFrom(type)
        ? (T) CREATOR.createEntity((Class<? extends Resource>) type)
        : (T) CREATOR.createNode(type);
  }

  /** The schema of an entity or node interface or class, or null. */
  public static AttributeSchema getAttributeSchema(Class<?> type) {
    return CREATOR.getAttributeSchema(type);
  }

  public static Class<?> classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new PlatformRuntimeException("Unable to load required interface " + className, e);
    }
  }
}
