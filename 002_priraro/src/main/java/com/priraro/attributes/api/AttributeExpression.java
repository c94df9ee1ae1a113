package com.priraro.attributes.api;

/**
 * A condition on one attribute: key, operator and value.
 */
public class AttributeExpression implements AttributeMatch {
  private final String key;
  private final ComparisonOperator operator;
  private final Object value;

  public AttributeExpression(String key, ComparisonOperator operator, Object value) {
    this.key = key;
    this.operator = operator;
    this.value = value;
  }

  public String getKey() {
    return key;
  }

  public ComparisonOperator getOperator() {
    return operator;
  }

  public Object getValue() {
    return value;
  }

  @Override
  @SuppressWarnings({"unchecked", "rawtypes"})
  public boolean matches(AttributeContainer container) {
    Object actual = container.getValue(key);
    switch (operator) {
      case EQUAL:
        return value == null ? actual == null : value.equals(actual);
      case NOT_EQUAL:
        return value == null ? actual != null : !value.equals(actual);
      case LIKE:
        // '%' matches any run of characters
        return actual != null && actual.toString().matches(
            ("\\Q" + value + "\\E").replace("%", "\\E.*\\Q"));
      default:
        if (!(actual instanceof Comparable) || value == null) {
          return false;
        }
        int c = ((Comparable) actual).compareTo(value);
        switch (operator) {
          case LESS_THAN: return c < 0;
          case LESS_THAN_OR_EQUAL: return c <= 0;
          case GREATER_THAN: return c > 0;
          default: return c >= 0;
        }
    }
  }
}
