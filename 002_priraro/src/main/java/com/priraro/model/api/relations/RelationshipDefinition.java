package com.priraro.model.api.relations;

import com.priraro.model.api.Resource;

/**
 * One relation of an entity type to another.
 */
public interface RelationshipDefinition {

  String getName();

  Class<? extends Resource> getFromEntityClass();

  Class<? extends Resource> getToEntityClass();

  boolean isMultiValued();

  /** Whether the related entities belong to (and do not outlive) the entity. */
  boolean isOwnership();

  /** The name of the inverse relation on the related type, or "". */
  String getFrom();
}
