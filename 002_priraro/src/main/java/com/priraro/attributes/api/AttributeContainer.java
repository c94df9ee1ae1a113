package com.priraro.attributes.api;

import java.util.List;
import java.util.Map;

/**
 * The attribute values of one node, typed by its schema.
 */
public interface AttributeContainer {

  AttributeSchema getAttributeSchema();

  boolean match(AttributeMatch am);

  boolean containsKey(String attrKey);

  <T> T getValue(String attrKey);

  String getValueAsString(String attrKey);

  /** The values by attribute name. */
  Map<String, Object> getAttributes();

  /** Whether only some of the attributes were loaded. */
  boolean isSparse();

  boolean isModified();

  List<AttributeDifference> compareTo(AttributeContainer ac);

  boolean isReadOnly();

  boolean isValid();

  void assertIsValid() throws IllegalStateException;
}
