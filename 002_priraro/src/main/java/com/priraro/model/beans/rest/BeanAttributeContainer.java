/*
 * Exposes a plain bean instance through the writable attribute-container interface. Every read and
 * write goes through the ObjectFactory built for the bean type, which resolves properties by name
 * and gets or sets them on the wrapped instance. Incoming String values are turned into the
 * attribute's declared class with the schema's value converter, and outgoing values are turned
 * back into text the same way. Matching, comparison, validation, modification tracking and
 * read-only state throw UnsupportedOperationException.
 */
package com.priraro.model.beans.rest;

import com.priraro.attributes.api.AttributeContainer;
import com.priraro.attributes.api.AttributeContainerWriteable;
import com.priraro.attributes.api.AttributeDifference;
import com.priraro.attributes.api.AttributeMatch;
import com.priraro.attributes.api.AttributeSchema;
import com.priraro.attributes.api.AttributeType;
import com.priraro.attributes.api.AttributeValueConverter;
import com.priraro.model.beans.ObjectFactory;
import com.priraro.model.beans.ObjectProperty;
import com.priraro.model.beans.ValueReference;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BeanAttributeContainer implements AttributeContainerWriteable {
  /**
   * Not final: setSchema can replace the wrapper installed by the constructor, after which
   * conversions and getEntityClass come from the new schema.
   */
  private AttributeSchema schema;
  private final Object instance;
  private final ObjectFactory<?> factory;

  /**
   * Properties are resolved from beanType rather than from the runtime class of implInstance, and
   * the schema is wrapped so it reports beanType as its entity class.
   */
  public BeanAttributeContainer(Object implInstance,
                                Class<?> beanType,
                                AttributeSchema innerSchema) {
    this.instance = implInstance;
    this.factory = ObjectFactory.get(beanType);
    this.schema = new AttributeSchemaWrapper(innerSchema, beanType);
  }

  /**
   * Delegates every call to the inner schema except getEntityClass, which returns the bean type's
   * fully qualified name instead.
   */
  private static class AttributeSchemaWrapper implements AttributeSchema {
    private final AttributeSchema inner;
    private final Class<?> entityClass;

    public AttributeSchemaWrapper(AttributeSchema inner, Class<?> entityClass) {
      this.inner = inner;
      this.entityClass = entityClass;
    }

    @Override
    public String getEntityClass() {
      return entityClass.getName();
    }

    @Override
    public String getDescription() {
      return inner.getDescription();
    }

    @Override
    public String getCollection() {
      return inner.getCollection();
    }

    @Override
    public String getType() {
      return inner.getType();
    }

    @Override
    public boolean isDynamic() {
      return inner.isDynamic();
    }

    @Override
    public boolean hasDataAttributes() {
      return inner.hasDataAttributes();
    }

    @Override
    public AttributeType<?> getTypeForAttributeName(String name) {
      return inner.getTypeForAttributeName(name);
    }

    @Override
    public Map<String, AttributeType<?>> getSchemaMap() {
      return inner.getSchemaMap();
    }

    @Override
    public Map<String, AttributeType<?>> getRankedSchemaMap() {
      return inner.getRankedSchemaMap();
    }

    @Override
    public Collection<AttributeType<?>> getAttributes() {
      return inner.getAttributes();
    }
  }

  /**
   * Copies each property of otherInstance onto the property of the same name in this bean, looked
   * up through this bean's factory; the two objects may be of different classes.
   */
  public void copyFrom(Object otherInstance) {
    ObjectFactory<?> otherFactory = ObjectFactory.get(otherInstance);
    for (ObjectProperty otherProp : otherFactory.getProperties()) {
      ObjectProperty prop = factory.getProperty(otherProp.getName());
      prop.set(instance, otherProp.get(otherInstance));
    }
  }

  /**
   * Copies only the named properties, resolving each name in both objects' factories, so the
   * collection's order sets the order of the writes.
   */
  public void copyFrom(Object otherInstance, Collection<String> properties) {
    ObjectFactory<?> otherFactory = ObjectFactory.get(otherInstance);
    for (String property : properties) {
      ObjectProperty prop = factory.getProperty(property);
      ObjectProperty otherProp = otherFactory.getProperty(property);
      prop.set(instance, otherProp.get(otherInstance));
    }
  }

  @Override
  public AttributeSchema getAttributeSchema() {
    return this.schema;
  }

  @Override
  public void setSchema(AttributeSchema newSchema) {
    this.schema = newSchema;
  }

  /**
   * Conversion happens only when the schema knows the key, declares an actual class, the value is
   * not already of that class and the value is a String. With an Integer attribute, "42" goes
   * through valueOf and becomes 42, while a Long 42L is passed on unchanged. Unknown keys and null
   * values skip conversion.
   */
  @Override
  public void setAttribute(String key, Object value) {
    Object valueToPut = value;
    AttributeType<?> attrType = schema.getTypeForAttributeName(key);
    if (attrType != null) {
      Class<?> actualClass = attrType.getActualClass();
      if (null != actualClass && ! actualClass.isInstance(value)) {
        if (value instanceof String) {
          valueToPut = attrType.getValueConverter().valueOf((String) value);
        }
      }
    }
    factory.getProperty(key).set(instance, valueToPut);
  }

  /**
   * Each entry goes through setAttribute, so each gets the same String conversion, in the map's
   * iteration order.
   */
  @Override
  public void applyAttributes(Map<String, Object> keyValuePairs) {
    for (Map.Entry<String, Object> entry : keyValuePairs.entrySet()) {
      setAttribute(entry.getKey(), entry.getValue());
    }
  }

  @Override
  public boolean match(AttributeMatch am) {
    throw new UnsupportedOperationException();
  }

  /**
   * A null key or a name the factory does not know gives false. For a reference property the
   * answer depends on whether the reference is materialized, so an unloaded reference reports its
   * key as absent even though the property exists.
   */
  @Override
  public boolean containsKey(String attrKey) {
    if (null == attrKey) {
      return false;
    }
    if (factory.hasProperty(attrKey)) {
      ObjectProperty property = factory.getProperty(attrKey);
      if (property.supportsReferences()) {
        return property.getReference(instance).isMaterialized();
      }
      return true;
    }
    return false;
  }

  /**
   * Unchecked cast: T is not verified, so a wrong type only fails where the caller uses the
   * result.
   */
  @Override
  @SuppressWarnings("unchecked")
  public <T> T getValue(String attrKey) {
    return (T) factory.getProperty(attrKey).get(this.instance);
  }

  /**
   * Null stays null and Strings are returned as they are; other values use the schema converter's
   * objectToString when the key has a type with a converter, and fall back to toString otherwise.
   */
  @Override
  public String getValueAsString(String attrKey) {
    Object obj = getValue(attrKey);
    if (null == obj) {
      return null;
    }
    if (obj.getClass().equals(String.class)) {
      return String.valueOf(obj);
    }
    AttributeType<?> attrType = schema.getTypeForAttributeName(attrKey);
    if (attrType != null) {
      AttributeValueConverter<?> converter = attrType.getValueConverter();
      if (null != converter) {
        return converter.objectToString(obj);
      }
    }
    return obj.toString();
  }

  /**
   * Builds a fresh snapshot of the properties, leaving out references that are not materialized,
   * in line with containsKey; the map is unmodifiable, so writes must go through setAttribute.
   */
  @Override
  public Map<String, Object> getAttributes() {
    Map<String, Object> map = new HashMap<>();
    for (ObjectProperty property : this.factory.getProperties()) {
      if (property.supportsReferences()) {
        ValueReference<?> ref = property.getReference(instance);
        if (ref.isMaterialized()) {
          map.put(property.getName(), ref.get());
        }
      } else {
        map.put(property.getName(), property.get(instance));
      }
    }
    return Collections.unmodifiableMap(map);
  }

  @Override
  public boolean isSparse() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setSparse(boolean isSparse) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean setForUpdate(boolean isForUpdate) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isModified() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setModified() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setModified(boolean value) {
    throw new UnsupportedOperationException();
  }

  @Override
  public List<AttributeDifference> compareTo(AttributeContainer ac) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isReadOnly() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setReadOnly() {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isValid() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void assertIsValid() throws IllegalStateException {
    throw new UnsupportedOperationException();
  }
}
