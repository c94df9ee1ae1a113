package com.priraro.controller.schema.spi;

import com.priraro.inject.Contract;

/**
 * Gives the schema of a controller interface.
 */
@Contract
public interface ControllerSchemaFactory {

    /**
     * @param interfaceClassName the fully qualified name of the controller interface
     */
    ControllerSchema getControllerSchema(String interfaceClassName);
}
