package com.priraro.attributes.api;

/**
 * A test of an attribute container's values.
 */
public interface AttributeMatch {

  boolean matches(AttributeContainer container);
}
