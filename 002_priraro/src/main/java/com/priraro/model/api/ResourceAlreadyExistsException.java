package com.priraro.model.api;

/**
 * An entity with the same identity already exists.
 */
public class ResourceAlreadyExistsException extends Exception {
  private static final long serialVersionUID = 1L;
}
