package com.priraro.attributes.api;

import java.util.Collection;
import java.util.Map;

/**
 * The attributes of one entity or node type.
 */
public interface AttributeSchema {

  /** The fully qualified name of the interface the schema describes. */
  String getEntityClass();

  String getDescription();

  String getCollection();

  /** The type name, as in "magnet-type". */
  String getType();

  /** Whether attributes outside the schema are accepted. */
  boolean isDynamic();

  boolean hasDataAttributes();

  /** The type of an attribute by its name or serialized name, or null. */
  AttributeType<?> getTypeForAttributeName(String name);

  Map<String, AttributeType<?>> getSchemaMap();

  /** The same map, in declaration order. */
  Map<String, AttributeType<?>> getRankedSchemaMap();

  Collection<AttributeType<?>> getAttributes();
}
