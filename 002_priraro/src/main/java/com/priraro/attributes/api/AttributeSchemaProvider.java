package com.priraro.attributes.api;

import com.priraro.inject.Contract;

/**
 * Supplies an attribute schema with no relations.
 */
@Contract
public interface AttributeSchemaProvider {

  AttributeSchema getAttributeSchema();
}
