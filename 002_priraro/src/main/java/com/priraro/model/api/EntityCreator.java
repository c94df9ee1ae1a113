package com.priraro.model.api;

import com.priraro.attributes.api.AttributeSchema;

import java.util.Set;

/**
 * Makes entity and node instances for their interfaces.
 */
public interface EntityCreator {

  /** The schema of a node or entity class, or null when it has none. */
  AttributeSchema getAttributeSchema(Class<?> nodeClass);

  ResourceWriteable createEntity(Class<? extends Resource> entityClass);

  /** An entity whose identity is the given magnet URI. */
  ResourceWriteable createEntity(Class<? extends Resource> entityClass, String magnetUri);

  /** An entity of the class holding the identity, attributes and relations of another. */
  ResourceWriteable createEntityFromEntity(Class<? extends Resource> entityClass, Resource from);

  ResourceNode createNode(Class<?> nodeClass);

  ResourceNodeWriteable createNodeFromNode(Class<? extends ResourceNode> nodeClass, ResourceNode from);

  /** A projection holding the named attributes of a node. */
  ResourceNodeWriteable createResourceProjection(ResourceNode node, Set<String> attributes);
}
