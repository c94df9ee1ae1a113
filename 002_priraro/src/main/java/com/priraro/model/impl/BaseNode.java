package com.priraro.model.impl;

import com.priraro.attributes.api.AttributeContainer;
import com.priraro.attributes.api.AttributeContainerWriteable;
import com.priraro.attributes.api.AttributeSchema;
import com.priraro.attributes.api.AttributeType;
import com.priraro.common.api.ReadOnlyTarget;
import com.priraro.model.api.ResourceNode;
import com.priraro.model.api.ResourceNodeWriteable;
import com.priraro.model.api.common.BasicAttributeSchema;

import java.util.Collection;

/**
 * Base of the generated node classes: attribute values in a container, typed by the schema of
 * the node interface.
 */
@SuppressWarnings("rawtypes")
public abstract class BaseNode implements ResourceNodeWriteable, ReadOnlyTarget {

  protected BasicAttributeContainer attributes;

  protected BaseNode() {
    attributes = new BasicAttributeContainer();
  }

  /** A node holding a copy of another node's attributes and schema. */
  protected BaseNode(ResourceNode other) {
    this(other, null);
  }

  /** A node holding the named attributes of another node (all when names is null). */
  @SuppressWarnings("unchecked")
  protected BaseNode(ResourceNode other, Collection names) {
    attributes = new BasicAttributeContainer(other.getAttributeContainer(), names);
  }

  /** Types the attributes by the schema of a node interface, applying its defaults. */
  protected void buildSchema(Class<?> nodeInterface) {
    buildSchema(nodeInterface, null);
  }

  /** Same, limited to the named attributes (all when names is null). */
  @SuppressWarnings("unchecked")
  protected void buildSchema(Class<?> nodeInterface, Collection names) {
    AttributeSchema schema = EntitySchemas.of(nodeInterface).getAttributeSchema();
    if (names != null) {
      schema = BasicAttributeSchema.builder().type(schema.getType()).entityClass(schema.getEntityClass())
          .collection(schema.getCollection()).description(schema.getDescription())
          .addAttributeTypes(schema, names).build();
      attributes.setSparse(true);
    }
    attributes.setSchema(schema);
    boolean modified = attributes.isModified();
    for (AttributeType<?> at : schema.getAttributes()) {
      if (at.getDefaultValue() != null && !attributes.containsKey(at.getName()) && at.getValueConverter() != null) {
        attributes.setAttribute(at.getName(), at.getValueConverter().valueOf(at.getDefaultValue()));
      }
    }
    attributes.setModified(modified);
  }

  protected Object get(String key) {
    return attributes.getValue(key);
  }

  protected void _put(String key, Object value) {
    attributes.setAttribute(key, value);
  }

  @Override
  public AttributeContainer getAttributeContainer() {
    return attributes;
  }

  @Override
  public AttributeContainerWriteable getAttributeContainerWriteable() {
    return attributes;
  }

  public boolean isModified() {
    return attributes.isModified();
  }

  public void setModified() {
    attributes.setModified();
  }

  public void setModified(boolean modified) {
    attributes.setModified(modified);
  }

  public boolean isReadOnly() {
    return attributes.isReadOnly();
  }

  public void setReadOnly() {
    attributes.setReadOnly();
  }

  public void prepare() {
    setReadOnly();
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + attributes.getAttributes();
  }
}
