/*
 * Supplies a resource's attribute schema, built from its implementation class through
 * EntityFactory and wrapped so that the reported entity class name is shortened. Every other
 * schema query is passed straight to the wrapped schema. No relationship schema is provided.
 */
package com.priraro.model.beans.rest;

import com.priraro.attributes.api.AttributeSchema;
import com.priraro.attributes.api.AttributeType;
import com.priraro.model.api.ResourceNode;
import com.priraro.model.api.ResourceSchemaProvider;
import com.priraro.model.api.common.EntityFactory;
import com.priraro.model.api.relations.RelationshipSchema;

import java.util.Collection;
import java.util.Map;

public abstract class BeanSchemaProvider implements ResourceSchemaProvider {
  /**
   * Created once in the constructor and returned unchanged by every getAttributeSchema call.
   */
  private AttributeSchema schema;

  /**
   * Wraps the Attribute Schema of the given implementation type.
   *
   * @param implType implementation type whose schema is wrapped
   */
  public BeanSchemaProvider(Class<? extends ResourceNode> implType) {
    this.schema = new CustomAttributeSchema(EntityFactory.getAttributeSchema(implType));
  }

  @Override
  public AttributeSchema getAttributeSchema() {
    return this.schema;
  }

  @Override
  public RelationshipSchema getRelationshipSchema() {
    // Callers get null here, not an empty relationship schema.
    return null;
  }

  /**
   * Holds the original schema; only getEntityClass differs from it.
   */
  private static class CustomAttributeSchema implements AttributeSchema {
    private AttributeSchema schema;

    public CustomAttributeSchema(AttributeSchema schema) {
      this.schema = schema;
    }

    // Drops the last four characters (the implementation suffix) of the entity class name.
    @Override
    public String getEntityClass() {
      // For example, a name ending in FooImpl becomes one ending in Foo; the result is recomputed
      // on each call, and a name shorter than four characters makes substring throw
      // StringIndexOutOfBoundsException.
      return schema.getEntityClass().substring(0, schema.getEntityClass().length() - 4);
    }

    @Override
    public String getDescription() {
      return schema.getDescription();
    }

    @Override
    public String getCollection() {
      return schema.getCollection();
    }

    @Override
    public String getType() {
      return schema.getType();
    }

    @Override
    public boolean isDynamic() {
      return schema.isDynamic();
    }

    @Override
    public boolean hasDataAttributes() {
      return schema.hasDataAttributes();
    }

    @Override
    public AttributeType<?> getTypeForAttributeName(String name) {
      return schema.getTypeForAttributeName(name);
    }

    @Override
    public Map<String, AttributeType<?>> getSchemaMap() {
      return schema.getSchemaMap();
    }

    @Override
    public Map<String, AttributeType<?>> getRankedSchemaMap() {
      return schema.getRankedSchemaMap();
    }

    @Override
    public Collection<AttributeType<?>> getAttributes() {
      return schema.getAttributes();
    }

  }
}
