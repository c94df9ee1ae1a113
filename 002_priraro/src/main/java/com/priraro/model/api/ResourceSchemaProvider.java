package com.priraro.model.api;

import com.priraro.attributes.api.AttributeSchema;
import com.priraro.inject.Contract;
import com.priraro.model.api.relations.RelationshipSchema;

/**
 * Supplies the schema of one entity or node type; registered under the type name.
 */
@Contract
public interface ResourceSchemaProvider {

  AttributeSchema getAttributeSchema();

  /** The relations of the type, or null for a node or bean type. */
  RelationshipSchema getRelationshipSchema();
}
