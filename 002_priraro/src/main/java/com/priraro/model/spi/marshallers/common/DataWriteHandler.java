package com.priraro.model.spi.marshallers.common;

import com.priraro.attributes.api.Data;

/**
 * Interface to handle interactions when writing out a Data reference.
 */
public interface DataWriteHandler {

  /**
   * Invoked when a Data object is written out.
   * @param dataObject The object to write out.
   * @return The content identifier associated with this reference
   */
  String handleDataAttribute(Data dataObject);

}
