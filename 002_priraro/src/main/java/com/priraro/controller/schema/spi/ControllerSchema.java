package com.priraro.controller.schema.spi;

import java.util.List;
import java.util.Set;

/**
 * Describes a controller interface: its methods and the resource types it targets.
 */
public interface ControllerSchema {

    String getInterfaceClassName();

    List<ControllerMethod> getMethods();

    /**
     * @return the entity type names of a contextual controller; empty otherwise
     */
    Set<String> getSupportedTypes();
}
