package com.priraro.attributes.api;

/**
 * One attribute whose value differs between two containers.
 */
public class AttributeDifference {
  private final String name;
  private final Object value;
  private final Object otherValue;

  public AttributeDifference(String name, Object value, Object otherValue) {
    this.name = name;
    this.value = value;
    this.otherValue = otherValue;
  }

  public String getName() {
    return name;
  }

  public Object getValue() {
    return value;
  }

  public Object getOtherValue() {
    return otherValue;
  }
}
