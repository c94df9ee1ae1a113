package com.priraro.model.api;

import com.priraro.api.MagnetUri;
import com.priraro.common.api.Modifiable;
import com.priraro.model.api.relations.RelationshipsWriteable;

/**
 * An entity whose identity, attributes and relations can be changed.
 */
public interface ResourceWriteable extends Resource, ResourceNodeWriteable, Modifiable {

  void setMagnetUri(MagnetUri uri);

  RelationshipsWriteable getRelationshipsContainerWriteable();
}
