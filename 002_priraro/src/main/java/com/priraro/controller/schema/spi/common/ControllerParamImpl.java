package com.priraro.controller.schema.spi.common;

import com.priraro.controller.schema.spi.ControllerParam;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Immutable {@link ControllerParam}, made by its {@link Builder}.
 */
public class ControllerParamImpl implements ControllerParam {

    private final String name;
    private final STYLE style;
    private final boolean optional;
    private final String type;
    private final Type genericType;
    private final Set<Class<?>> supportedTypes;
    private final Set<String> supportedTypeNames;

    private ControllerParamImpl(Builder b) {
        this.name = b.name;
        this.style = b.style;
        this.optional = b.optional;
        this.type = b.type;
        this.genericType = b.genericType;
        this.supportedTypes = Collections.unmodifiableSet(new LinkedHashSet<Class<?>>(b.supportedTypes));
        this.supportedTypeNames = Collections.unmodifiableSet(new LinkedHashSet<String>(b.supportedTypeNames));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public STYLE getStyle() {
        return style;
    }

    @Override
    public boolean isOptional() {
        return optional;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public Type getGenericType() {
        return genericType;
    }

    @Override
    public Set<String> getSupportedTypeNames() {
        return supportedTypeNames;
    }

    @Override
    public String toString() {
        return style + " " + name + ":" + type;
    }

    public static class Builder {
        private final ControllerMethodImpl.Builder parent;
        private String name;
        private STYLE style = STYLE.PLAIN;
        private boolean optional;
        private String type;
        private Type genericType;
        private final Set<Class<?>> supportedTypes = new LinkedHashSet<Class<?>>();
        private final Set<String> supportedTypeNames = new LinkedHashSet<String>();

        Builder(ControllerMethodImpl.Builder parent) {
            this.parent = parent;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder style(STYLE style) {
            this.style = style;
            return this;
        }

        public Builder optional(boolean optional) {
            this.optional = optional;
            return this;
        }

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        /**
         * Sets the generic type, and the type name to the class name.
         */
        public Builder type(Class<?> clazz) {
            this.type = clazz.getName();
            this.genericType = clazz;
            return this;
        }

        public Builder genericType(Type genericType) {
            this.genericType = genericType;
            return this;
        }

        public Builder supportedTypes(Set<Class<?>> types) {
            supportedTypes.addAll(types);
            return this;
        }

        public Builder supportedTypeName(String typeName) {
            supportedTypeNames.add(typeName);
            return this;
        }

        /**
         * Builds the parameter and appends it to the method builder it came from.
         */
        public ControllerParamImpl build() {
            ControllerParamImpl result = new ControllerParamImpl(this);
            parent.addParam(result);
            return result;
        }
    }
}
