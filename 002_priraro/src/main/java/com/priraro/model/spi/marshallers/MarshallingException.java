package com.priraro.model.spi.marshallers;

/**
 * The input or the object cannot be marshalled.
 */
public class MarshallingException extends Exception {
  private static final long serialVersionUID = 1L;

  public MarshallingException(String message) {
    super(message);
  }

  public MarshallingException(String message, Throwable cause) {
    super(message, cause);
  }
}
