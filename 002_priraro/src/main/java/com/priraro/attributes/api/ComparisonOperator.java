package com.priraro.attributes.api;

/**
 * Operators of an attribute expression.
 */
public enum ComparisonOperator {
  EQUAL, NOT_EQUAL, LESS_THAN, LESS_THAN_OR_EQUAL, GREATER_THAN, GREATER_THAN_OR_EQUAL, LIKE
}
