package com.priraro.model.api.relations;

import com.priraro.model.api.Resource;

/**
 * One relation of an entity type to another.
 */
public interface RelationshipDefinition {

  Class<? extends Resource> getToEntityClass();

  boolean isMultiValued();
}
