package com.priraro.model.api.common;

import com.priraro.attributes.api.AttributeSchema;
import com.priraro.attributes.api.AttributeSchemaBuilder;
import com.priraro.attributes.api.AttributeType;
import com.priraro.attributes.api.AttributeTypeBuilder;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An attribute schema held in memory; made through {@link #builder()}.
 */
public class BasicAttributeSchema implements AttributeSchema {
  private String entityClass;
  private String description;
  private String collection;
  private String type;
  private boolean dynamic;
  private boolean hasDataAttributes;
  private final Map<String, AttributeType<?>> attributes = new LinkedHashMap<>();

  public static AttributeSchemaBuilder builder() {
    return new Builder();
  }

  @Override
  public String getEntityClass() {
    return entityClass;
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public String getCollection() {
    return collection;
  }

  @Override
  public String getType() {
    return type;
  }

  @Override
  public boolean isDynamic() {
    return dynamic;
  }

  @Override
  public boolean hasDataAttributes() {
    return hasDataAttributes;
  }

  @Override
  public AttributeType<?> getTypeForAttributeName(String name) {
    AttributeType<?> found = attributes.get(name);
    if (found == null) {
      for (AttributeType<?> at : attributes.values()) {
        if (name.equals(at.getSerializedName())) {
          return at;
        }
      }
    }
    return found;
  }

  @Override
  public Map<String, AttributeType<?>> getSchemaMap() {
    return Collections.unmodifiableMap(attributes);
  }

  @Override
  public Map<String, AttributeType<?>> getRankedSchemaMap() {
    return Collections.unmodifiableMap(attributes);
  }

  @Override
  public Collection<AttributeType<?>> getAttributes() {
    return Collections.unmodifiableCollection(attributes.values());
  }

  @Override
  public String toString() {
    return type + attributes.values();
  }

  private static class Builder implements AttributeSchemaBuilder {
    private final BasicAttributeSchema schema = new BasicAttributeSchema();
    // Types added by class are built only when the schema is built, after the caller set them up.
    private final Map<String, AttributeTypeBuilder<?>> pending = new LinkedHashMap<>();

    @Override
    public AttributeSchemaBuilder entityClass(String entityClassName) {
      schema.entityClass = entityClassName;
      return this;
    }

    @Override
    public AttributeSchemaBuilder description(String description) {
      schema.description = description;
      return this;
    }

    @Override
    public AttributeSchemaBuilder collection(String collection) {
      schema.collection = collection;
      return this;
    }

    @Override
    public AttributeSchemaBuilder type(String type) {
      schema.type = type;
      return this;
    }

    @Override
    public AttributeSchemaBuilder dynamic(boolean dynamic) {
      schema.dynamic = dynamic;
      return this;
    }

    @Override
    public AttributeSchemaBuilder hasDataAttributes(boolean hasDataAttributes) {
      schema.hasDataAttributes = hasDataAttributes;
      return this;
    }

    @Override
    public AttributeSchemaBuilder addAttributeType(String name, AttributeType<?> attributeType) {
      checkNew(name);
      schema.attributes.put(name, attributeType);
      if (attributeType.getActualType() == AttributeType.Type.DATA
          || attributeType.getComponentClass() != null
          && AttributeType.Type.getTypeForClass(attributeType.getComponentClass()) == AttributeType.Type.DATA) {
        schema.hasDataAttributes = true;
      }
      return this;
    }

    @Override
    public AttributeTypeBuilder<?> addAttributeClass(String name, Class<?> attributeClass) {
      return addAttributeComponentClass(name, attributeClass, null);
    }

    @Override
    public AttributeTypeBuilder<?> addAttributeComponentClass(String name, Class<?> vectorClass,
        Class<?> componentClass) {
      checkNew(name);
      AttributeTypeBuilder<?> atb =
          AttributeTypeBuilderFactory.getAttributeTypeBuilder(vectorClass, componentClass).name(name);
      pending.put(name, atb);
      return atb;
    }

    @Override
    public AttributeSchemaBuilder addAttributeTypes(AttributeSchema other, Collection<String> attributeNames) {
      for (String name : attributeNames) {
        AttributeType<?> at = other.getTypeForAttributeName(name);
        if (at != null) {
          addAttributeType(name, at);
        }
      }
      return this;
    }

    @Override
    public AttributeSchema build() {
      Map<String, AttributeTypeBuilder<?>> toBuild = new LinkedHashMap<>(pending);
      pending.clear();
      for (Map.Entry<String, AttributeTypeBuilder<?>> e : toBuild.entrySet()) {
        addAttributeType(e.getKey(), e.getValue().build());
      }
      return schema;
    }

    private void checkNew(String name) {
      if (schema.attributes.containsKey(name) || pending.containsKey(name)) {
        throw new IllegalArgumentException("Attribute already defined: " + name);
      }
    }
  }
}
