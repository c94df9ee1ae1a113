package com.priraro.attributes.common;

/**
 * No attribute type fits a class.
 */
public class UnknownAttributeTypeException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public UnknownAttributeTypeException(String message) {
    super(message);
  }
}
