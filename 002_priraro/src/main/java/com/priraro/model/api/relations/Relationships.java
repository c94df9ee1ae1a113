package com.priraro.model.api.relations;

import com.priraro.common.api.IterableResource;
import com.priraro.model.api.Resource;

/**
 * The related entities of one entity.
 */
public interface Relationships {

  RelationshipSchema getRelationshipSchema();

  /** The entities of a multi-valued relation; empty, never null. */
  IterableResource<Resource> getRelatedEntities(String relation);

  /** The entity of a single-valued relation, or null. */
  Resource getRelatedEntity(String relation);
}
