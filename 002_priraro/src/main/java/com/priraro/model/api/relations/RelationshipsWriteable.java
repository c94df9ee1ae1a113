package com.priraro.model.api.relations;

import com.priraro.model.api.Resource;

/**
 * The writable side of an entity's relations.
 */
public interface RelationshipsWriteable extends Relationships {

  void addRelated(String relation, Resource entity);

  void removeRelated(String relation, Resource entity);

  void setRelated(String relation, Resource entity);

  void setRelationshipSchema(RelationshipSchema schema);
}
