package com.priraro.model.api;

import com.priraro.attributes.api.AttributeSchema;

/**
 * Attribute schemas added and looked up at run time.
 */
public interface AttributeSchemaRegistry {

  AttributeSchema getAttributeSchema(String type);

  void addAttributeSchema(AttributeSchema attributeSchema);

  boolean removeAttributeSchema(String type);
}
