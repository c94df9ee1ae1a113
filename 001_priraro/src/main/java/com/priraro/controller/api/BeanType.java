package com.priraro.controller.api;

import com.priraro.attributes.api.AttributeType;

/**
 * A bean version of the type of a bean property.
 */
public interface BeanType {

  String getBeanSchemaName();

  BeanType getComponentType();

  AttributeType.Type getType();
}
