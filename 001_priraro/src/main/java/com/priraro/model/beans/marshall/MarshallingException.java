package com.priraro.model.beans.marshall;

/**
 * The JSON cannot be read into a bean.
 */
public class MarshallingException extends Exception {
  private static final long serialVersionUID = 1L;

  public MarshallingException(String message) {
    super(message);
  }

  public MarshallingException(Throwable cause) {
    super(cause);
  }
}
