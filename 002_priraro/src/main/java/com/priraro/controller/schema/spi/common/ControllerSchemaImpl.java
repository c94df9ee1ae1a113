package com.priraro.controller.schema.spi.common;

import com.priraro.controller.schema.spi.ControllerMethod;
import com.priraro.controller.schema.spi.ControllerSchema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Immutable {@link ControllerSchema}, made by its {@link Builder}.
 */
public class ControllerSchemaImpl implements ControllerSchema {

    private final String interfaceClassName;
    private final List<ControllerMethod> methods;
    private final Set<String> supportedTypes;

    private ControllerSchemaImpl(Builder b) {
        this.interfaceClassName = b.interfaceClassName;
        this.methods = Collections.unmodifiableList(new ArrayList<ControllerMethod>(b.methods));
        this.supportedTypes = Collections.unmodifiableSet(new LinkedHashSet<String>(b.supportedTypes));
    }

    public static Builder getBuilder() {
        return new Builder();
    }

    @Override
    public String getInterfaceClassName() {
        return interfaceClassName;
    }

    @Override
    public List<ControllerMethod> getMethods() {
        return methods;
    }

    @Override
    public Set<String> getSupportedTypes() {
        return supportedTypes;
    }

    @Override
    public String toString() {
        return "ControllerSchema[" + interfaceClassName + ", methods=" + methods + "]";
    }

    public static class Builder {
        private String interfaceClassName;
        private final List<ControllerMethod> methods = new ArrayList<ControllerMethod>();
        private final Set<String> supportedTypes = new LinkedHashSet<String>();

        public Builder interfaceClassName(String name) {
            this.interfaceClassName = name;
            return this;
        }

        public Builder supportedType(String type) {
            supportedTypes.add(type);
            return this;
        }

        /**
         * @return a builder whose build() adds the method to this schema
         */
        public ControllerMethodImpl.Builder method() {
            return ControllerMethodImpl.getBuilder(this);
        }

        synchronized void addMethod(ControllerMethod method) {
            methods.add(method);
        }

        /** A builder holding what this one holds; later additions to either leave the other alone. */
        public synchronized Builder copy() {
            Builder b = new Builder().interfaceClassName(interfaceClassName);
            b.methods.addAll(methods);
            b.supportedTypes.addAll(supportedTypes);
            return b;
        }

        public synchronized ControllerSchemaImpl build() {
            return new ControllerSchemaImpl(this);
        }
    }
}
