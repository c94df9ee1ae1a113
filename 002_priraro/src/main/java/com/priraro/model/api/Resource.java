package com.priraro.model.api;

import com.priraro.api.MagnetUri;
import com.priraro.model.api.relations.Relationships;

/**
 * An entity: a node with identity and relations to other entities.
 */
public interface Resource extends ResourceNode {

  /** The identity of the entity, or null while it has none. */
  MagnetUri getMagnetUri();

  /** The id of the entity, the last part of its magnet URI, or null while it has none. */
  String getId();

  Relationships getRelationships();
}
