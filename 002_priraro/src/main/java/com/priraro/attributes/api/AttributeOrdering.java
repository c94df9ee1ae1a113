package com.priraro.attributes.api;

/**
 * Sort order on one attribute.
 */
public class AttributeOrdering {

  public enum Operator { ASCENDING, DESCENDING }

  private final String key;
  private final Operator operator;

  public AttributeOrdering(String key, Operator operator) {
    this.key = key;
    this.operator = operator;
  }

  public String getKey() {
    return key;
  }

  public Operator getOperator() {
    return operator;
  }
}
