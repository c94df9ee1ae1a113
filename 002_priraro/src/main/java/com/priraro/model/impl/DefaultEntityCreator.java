package com.priraro.model.impl;

import com.priraro.api.MagnetUri;
import com.priraro.attributes.api.AttributeSchema;
import com.priraro.common.PlatformRuntimeException;
import com.priraro.model.api.EntityCreator;
import com.priraro.model.api.Resource;
import com.priraro.model.api.ResourceNode;
import com.priraro.model.api.ResourceNodeWriteable;
import com.priraro.model.api.ResourceWriteable;
import com.priraro.model.api.common.BasicAttributeSchema;
import com.priraro.model.api.projection.ResourceProjection;

import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.Set;

/**
 * Makes instances of the generated classes: the class of interface X (or XWriteable) is XImpl in
 * the same package. Plain Resource and ResourceNode get a schema-less generic instance.
 */
public class DefaultEntityCreator implements EntityCreator {

  /** Schema of the generic instances: any attribute, none typed. */
  private static final AttributeSchema GENERIC_SCHEMA = BasicAttributeSchema.builder()
      .type("resource").entityClass(Resource.class.getName()).dynamic(true).build();

  @Override
  public AttributeSchema getAttributeSchema(Class<?> nodeClass) {
    if (nodeClass == null || !ResourceNode.class.isAssignableFrom(nodeClass) || isGeneric(nodeClass)) {
      return null;
    }
    if (nodeClass.isInterface() || Modifier.isAbstract(nodeClass.getModifiers())) {
      return EntitySchemas.of(nodeClass).getAttributeSchema();
    }
    return ((ResourceNode) newInstance(nodeClass)).getAttributeContainer().getAttributeSchema();
  }

  @Override
  public ResourceWriteable createEntity(Class<? extends Resource> entityClass) {
    return (ResourceWriteable) newInstance(implementationOf(entityClass));
  }

  @Override
  public ResourceWriteable createEntity(Class<? extends Resource> entityClass, String magnetUri) {
    ResourceWriteable entity = createEntity(entityClass);
    entity.setMagnetUri(MagnetUri.create(magnetUri));
    return entity;
  }

  @Override
  public ResourceWriteable createEntityFromEntity(Class<? extends Resource> entityClass, Resource from) {
    ResourceWriteable entity = createEntity(entityClass);
    copyAttributes(from, entity);
    entity.setMagnetUri(from.getMagnetUri());
    if (from.getRelationships() != null && from.getRelationships().getRelationshipSchema() != null) {
      for (String relation : from.getRelationships().getRelationshipSchema().getRelationMap().keySet()) {
        for (Resource related : from.getRelationships().getRelatedEntities(relation)) {
          entity.getRelationshipsContainerWriteable().addRelated(relation, related);
        }
      }
    }
    return entity;
  }

  @Override
  public ResourceNode createNode(Class<?> nodeClass) {
    return (ResourceNode) newInstance(implementationOf(nodeClass));
  }

  @Override
  public ResourceNodeWriteable createNodeFromNode(Class<? extends ResourceNode> nodeClass, ResourceNode from) {
    ResourceNodeWriteable node = (ResourceNodeWriteable) createNode(nodeClass);
    copyAttributes(from, node);
    return node;
  }

  @Override
  public ResourceNodeWriteable createResourceProjection(ResourceNode node, Set<String> attributes) {
    return new ResourceProjectionImpl(node, attributes);
  }

  private static void copyAttributes(ResourceNode from, ResourceNodeWriteable to) {
    for (Map.Entry<String, Object> e : from.getAttributeContainer().getAttributes().entrySet()) {
      to.getAttributeContainerWriteable().setAttribute(e.getKey(), e.getValue());
    }
  }

  private static boolean isGeneric(Class<?> c) {
    return c == Resource.class || c == ResourceNode.class || c == ResourceProjection.class;
  }

  /** The class to instantiate for an interface or class. */
  protected Class<?> implementationOf(Class<?> type) {
    if (!type.isInterface() && !Modifier.isAbstract(type.getModifiers())) {
      return type;
    } else if (isGeneric(type)) {
      return Resource.class.isAssignableFrom(type) ? GenericEntity.class : GenericNode.class;
    }
    String name = type.getName();
    if (name.endsWith("Writeable")) {
      name = name.substring(0, name.length() - "Writeable".length());
    }
    try {
      return Class.forName(name + "Impl", true, type.getClassLoader());
    } catch (ClassNotFoundException e) {
      throw new PlatformRuntimeException("No implementation class for " + type.getName(), e);
    }
  }

  private static Object newInstance(Class<?> c) {
    try {
      return c.getConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new PlatformRuntimeException("Unable to create " + c.getName(), e);
    }
  }

  /** An entity of no declared type. */
  public static class GenericEntity extends BaseEntity {
    public GenericEntity() {
      attributes.setSchema(GENERIC_SCHEMA);
    }
  }

  /** A node of no declared type. */
  public static class GenericNode extends BaseNode {
    public GenericNode() {
      attributes.setSchema(GENERIC_SCHEMA);
    }
  }
}
