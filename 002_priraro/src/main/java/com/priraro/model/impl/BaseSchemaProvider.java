package com.priraro.model.impl;

import com.priraro.attributes.api.AttributeSchema;
import com.priraro.model.api.Resource;
import com.priraro.model.api.ResourceSchemaProvider;
import com.priraro.model.api.relations.RelationshipSchema;

/**
 * Supplies the schema an entity or node interface declares through its annotations.
 */
public abstract class BaseSchemaProvider implements ResourceSchemaProvider {
  private final AttributeSchema attributeSchema;
  private final RelationshipSchema relationshipSchema;

  protected BaseSchemaProvider(Class<?> nodeInterface) {
    EntitySchemas schemas = EntitySchemas.of(nodeInterface);
    attributeSchema = schemas.getAttributeSchema();
    relationshipSchema = Resource.class.isAssignableFrom(nodeInterface) ? schemas.getRelationshipSchema() : null;
  }

  @Override
  public AttributeSchema getAttributeSchema() {
    return attributeSchema;
  }

  @Override
  public RelationshipSchema getRelationshipSchema() {
    return relationshipSchema;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[" + attributeSchema.getType() + "]";
  }
}
