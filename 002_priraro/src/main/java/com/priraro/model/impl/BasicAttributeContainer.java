package com.priraro.model.impl;

import com.priraro.attributes.api.AttributeContainer;
import com.priraro.attributes.api.AttributeContainerWriteable;
import com.priraro.attributes.api.AttributeDifference;
import com.priraro.attributes.api.AttributeMatch;
import com.priraro.attributes.api.AttributeSchema;
import com.priraro.attributes.api.AttributeType;
import com.priraro.attributes.api.AttributeValueConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Attribute values kept in a map, checked against the schema once it is set.
 */
public class BasicAttributeContainer implements AttributeContainerWriteable {
  private AttributeSchema schema;
  private final Map<String, Object> values = new LinkedHashMap<>();
  private boolean sparse;
  private boolean forUpdate;
  private boolean modified;
  private boolean readOnly;

  public BasicAttributeContainer() {
  }

  /** A container holding a copy of another's values (all of them when names is null). */
  public BasicAttributeContainer(AttributeContainer other, java.util.Collection<String> names) {
    this.schema = other.getAttributeSchema();
    for (Map.Entry<String, Object> e : other.getAttributes().entrySet()) {
      if (names == null || names.contains(e.getKey())) {
        values.put(e.getKey(), e.getValue());
      }
    }
    this.sparse = names != null || other.isSparse();
  }

  @Override
  public AttributeSchema getAttributeSchema() {
    return schema;
  }

  @Override
  public void setSchema(AttributeSchema newSchema) {
    this.schema = newSchema;
  }

  @Override
  public void setAttribute(String key, Object value) {
    if (readOnly) {
      throw new IllegalStateException("Read-only attributes, can't set " + key);
    }
    values.put(key, value);
    modified = true;
  }

  @Override
  public void applyAttributes(Map<String, Object> keyValuePairs) {
    for (Map.Entry<String, Object> e : keyValuePairs.entrySet()) {
      setAttribute(e.getKey(), e.getValue());
    }
  }

  @Override
  public boolean match(AttributeMatch am) {
    return am.matches(this);
  }

  @Override
  public boolean containsKey(String attrKey) {
    return values.containsKey(attrKey);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T getValue(String attrKey) {
    return (T) values.get(attrKey);
  }

  @Override
  @SuppressWarnings({"unchecked", "rawtypes"})
  public String getValueAsString(String attrKey) {
    Object value = values.get(attrKey);
    if (value == null) {
      return null;
    }
    AttributeType<?> type = schema == null ? null : schema.getTypeForAttributeName(attrKey);
    AttributeValueConverter converter = type == null ? null : type.getValueConverter();
    return converter != null ? converter.objectToString(value) : value.toString();
  }

  @Override
  public Map<String, Object> getAttributes() {
    return Collections.unmodifiableMap(values);
  }

  @Override
  public boolean isSparse() {
    return sparse;
  }

  @Override
  public void setSparse(boolean isSparse) {
    this.sparse = isSparse;
  }

  @Override
  public boolean setForUpdate(boolean isForUpdate) {
    boolean old = forUpdate;
    forUpdate = isForUpdate;
    return old;
  }

  @Override
  public boolean isModified() {
    return modified;
  }

  @Override
  public void setModified() {
    modified = true;
  }

  @Override
  public void setModified(boolean value) {
    modified = value;
  }

  @Override
  public List<AttributeDifference> compareTo(AttributeContainer ac) {
    List<AttributeDifference> result = new ArrayList<>();
    Set<String> keys = new HashSet<>(values.keySet());
    keys.addAll(ac.getAttributes().keySet());
    for (String key : keys) {
      Object mine = values.get(key);
      Object theirs = ac.getAttributes().get(key);
      if (!Objects.equals(mine, theirs)) {
        result.add(new AttributeDifference(key, mine, theirs));
      }
    }
    return result;
  }

  @Override
  public boolean isReadOnly() {
    return readOnly;
  }

  @Override
  public void setReadOnly() {
    readOnly = true;
  }

  @Override
  public boolean isValid() {
    return getInvalidAttribute() == null;
  }

  @Override
  public void assertIsValid() throws IllegalStateException {
    String invalid = getInvalidAttribute();
    if (invalid != null) {
      throw new IllegalStateException("Missing or mistyped attribute: " + invalid);
    }
  }

  /** The first attribute that is required but missing, or of the wrong class; null if none. */
  private String getInvalidAttribute() {
    if (schema == null) {
      return null;
    }
    for (AttributeType<?> at : schema.getAttributes()) {
      Object value = values.get(at.getName());
      if (value == null ? at.isRequired() && !sparse
          : !at.getActualClass().isPrimitive() && !at.getActualClass().isInstance(value)) {
        return at.getName();
      }
    }
    if (!schema.isDynamic()) {
      for (String key : values.keySet()) {
        if (schema.getTypeForAttributeName(key) == null) {
          return key;
        }
      }
    }
    return null;
  }
}
