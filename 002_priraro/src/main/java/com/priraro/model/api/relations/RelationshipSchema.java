package com.priraro.model.api.relations;

import java.util.Map;

/**
 * The relations of one entity type, by name.
 */
public interface RelationshipSchema {

  /** The definition of a relation, or null. */
  RelationshipDefinition getRelationshipDefinition(String name);

  Map<String, RelationshipDefinition> getRelationMap();
}
