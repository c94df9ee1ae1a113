package com.priraro.model.spi.marshallers.common;

import com.priraro.attributes.api.AttributeContainerWriteable;

/**
 * Interface to handle interactions when a Data attribute is being read from an external source.
 */
public interface DataReadHandler extends com.priraro.attributes.api.DataReadHandler {

  /**
   * Registers the given Data Reference to the client.
   * @param container The container to which Data attribute belongs
   * @param attributeName The attributeName corresponding to this Data Reference
   * @param contentIdentifier The content identifier of the underlying Model Object
   */
  void registerDataReference(AttributeContainerWriteable container, String attributeName,
      String contentIdentifier);

  /** Entity readers hand in attribute containers. */
  @Override
  default void registerDataReference(Object target, String attributeName, String contentIdentifier) {
    registerDataReference((AttributeContainerWriteable) target, attributeName, contentIdentifier);
  }
}
