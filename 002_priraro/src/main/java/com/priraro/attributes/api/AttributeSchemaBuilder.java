package com.priraro.attributes.api;

import com.priraro.attributes.api.AttributeSchema;
import com.priraro.attributes.api.AttributeType;
import com.priraro.attributes.api.AttributeTypeBuilder;

import java.util.Collection;

/**
 * Fluent builder for an AttributeSchema. The setters, addAttributeType and addAttributeTypes
 * return this builder so calls chain. addAttributeClass and addAttributeComponentClass instead
 * return an AttributeTypeBuilder, so a chain after them continues on that attribute's type rather
 * than on the schema builder. addAttributeTypes takes the named attribute types from an existing
 * schema. build() ends construction and returns the schema holding every attribute added before
 * it.
 */
public interface AttributeSchemaBuilder {
  /**
   * Set the entity class name on this builder.
   * @param entityClassName to apply to the builder
   * @return 'this' builder instance.
   */
  public AttributeSchemaBuilder entityClass(String entityClassName);

  /**
   * Set the description of the AttributeSchema.
   * @param description for the schema.
   * @return 'this' builder instance.
   */
  public AttributeSchemaBuilder description(String description);

  /**
   * Set the collection name.
   * @param collection for the schema.
   * @return 'this' builder instance.
   */
  public AttributeSchemaBuilder collection(String collection);

  /**
   * Set the type of record for the schema.
   *
   * @param type for the schema.
   * @return 'this' builder instance.
   */
  public AttributeSchemaBuilder type(String type);

  /**
   * Set the attributes are dynamic boolean.
   *
   * @param dynamic boolean - true == dynamic. false == fixed set of attributes.
   * @return 'this' builder instance.
   */
  public AttributeSchemaBuilder dynamic(boolean dynamic);

  /**
   * Indicate if the schema supports attributes with data.
   * value for the schema (true == supports data attributes)
   *
   * @param hasDataAttributes boolean
   * @return 'this' builder instance.
   */
  public AttributeSchemaBuilder hasDataAttributes(boolean hasDataAttributes);

  /**
   * Add the specified attribute to the schema.
   *
   * @param name of the attribute to add.
   * @param attributeType add the attribute type definition to the schema.
   * @return 'this' builder instance.
   */
  public AttributeSchemaBuilder addAttributeType(String name, AttributeType<?> attributeType);

  /**
   * Add the specified attribute to the schema.
   *
   * @param name of the attribute to add.
   * @param attributeClass add the attribute type class to the schema.
   * @return the AttributeTypeBuilder instance for chaining attribute type additions
   */
  public AttributeTypeBuilder<?> addAttributeClass(String name, Class<?> attributeClass);

  /**
   * Add the specified Vector attribute to the schema.
   *
   * @param name of the attribute to add.
   * @param vectorClass class of the vector
   * @param componentClass class of the vector's component class
   * @return the AttributeTypeBuilder instance for chaining attribute type additions
   */
  public AttributeTypeBuilder<?> addAttributeComponentClass(
      String name, Class<?> vectorClass, Class<?> componentClass);

  /**
   * Add a set of attribute types to the AttributeSchema for the given AttributeSchema. Inherits
   * all of the types given.
   *
   * @param schema to take the attribute types from
   * @param attributeNames of the attribute types to add
   * @return this AttributeSchemaBuilder
   */
  AttributeSchemaBuilder addAttributeTypes(AttributeSchema schema, Collection<String> attributeNames);

  /**
   * Finalize the construction of the AttributeSchema.
   *
   * @return the AttributeSchema instance with all added attributes and type information.
   */
  public AttributeSchema build();
}
