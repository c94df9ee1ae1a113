package com.priraro.model.api;

/**
 * No entity has the identity asked for.
 */
public class ResourceDoesNotExistException extends Exception {
  private static final long serialVersionUID = 1L;

  public ResourceDoesNotExistException() {
  }

  public ResourceDoesNotExistException(String message) {
    super(message);
  }
}
