/*
 * A hash set of controller schemas, given its own type so the set-level JSON marshaller can be
 * chosen for it.
 */
package com.priraro.rest.core;

import com.priraro.controller.schema.spi.ControllerSchema;

import java.util.HashSet;
import java.util.Set;

public class ControllerSchemaSet extends HashSet<ControllerSchema> implements Set<ControllerSchema> {

    private static final long serialVersionUID = 1L;

    public ControllerSchemaSet(Set<ControllerSchema> all) {
        super(all);
    }

    public ControllerSchemaSet() {
        super();
    }
}
