package com.priraro.model.beans.spi;

import com.priraro.model.beans.ObjectFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * The property values of one bean instance made by a generated factory.
 */
public class PropertyContainer {
  private final ObjectFactory<?> factory;
  private final Map<String, Object> values = new HashMap<>();

  public PropertyContainer(ObjectFactory<?> factory) {
    this.factory = factory;
  }

  public Object get(String name) {
    return values.get(name);
  }

  /**
   * @throws IllegalArgumentException when the factory has no such property
   */
  public void set(String name, Object value) {
    if (!factory.hasProperty(name)) {
      throw new IllegalArgumentException("Property with name " + name + " not found");
    }
    values.put(name, value);
  }
}
