package com.priraro.model.beans.spi;

import com.priraro.model.beans.ObjectFactory;
import com.priraro.model.beans.ObjectProperty;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the generated object factories: a description and the properties, by name.
 */
public abstract class AbstractObjectFactory<T> extends ObjectFactory<T> {
  private final String description;
  private final Map<String, ObjectProperty> properties = new LinkedHashMap<>();

  protected AbstractObjectFactory(String description, ObjectProperty... properties) {
    this.description = description;
    for (ObjectProperty property : properties) {
      if (this.properties.put(property.getName(), property) != null) {
        throw new IllegalArgumentException("Duplicate property specified: " + property.getName());
      }
    }
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public ObjectProperty getProperty(String name) {
    ObjectProperty property = properties.get(name);
    if (property == null) {
      throw new IllegalArgumentException("Property with name " + name + " not found");
    }
    return property;
  }

  @Override
  public boolean hasProperty(String name) {
    return properties.containsKey(name);
  }

  @Override
  public Collection<ObjectProperty> getProperties() {
    return Collections.unmodifiableCollection(properties.values());
  }
}
