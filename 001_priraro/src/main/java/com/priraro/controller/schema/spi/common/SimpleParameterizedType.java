package com.priraro.controller.schema.spi.common;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * A parameterized type with one argument, e.g. List&lt;Foo&gt;. The argument may be given by name
 * only, for types that are not classes here.
 */
public class SimpleParameterizedType implements ParameterizedType {

    private final Class<?> rawType;
    private final Type argument;

    public SimpleParameterizedType(Class<?> rawType, Class<?> argument) {
        this.rawType = rawType;
        this.argument = argument;
    }

    public SimpleParameterizedType(Class<?> rawType, final String argumentName) {
        this.rawType = rawType;
        this.argument = new Type() {
            @Override
            public String getTypeName() {
                return argumentName;
            }

            @Override
            public String toString() {
                return argumentName;
            }
        };
    }

    @Override
    public Type[] getActualTypeArguments() {
        return new Type[] { argument };
    }

    @Override
    public Type getRawType() {
        return rawType;
    }

    @Override
    public Type getOwnerType() {
        return null;
    }

    @Override
    public String toString() {
        return rawType.getName() + "<" + argument.getTypeName() + ">";
    }
}
