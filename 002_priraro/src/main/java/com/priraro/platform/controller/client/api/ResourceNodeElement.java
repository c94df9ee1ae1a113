package com.priraro.platform.controller.client.api;

/**
 * Gives access to a wrapped element.
 */
public interface ResourceNodeElement<T> {

  /**
   * Returns the wrapped element, whose type is given by T.
   */
  T getElement();

}
