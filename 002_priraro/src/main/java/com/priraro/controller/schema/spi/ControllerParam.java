package com.priraro.controller.schema.spi;

import java.lang.reflect.Type;
import java.util.Set;

/**
 * One parameter of a controller method and how it travels in the request.
 */
public interface ControllerParam {

    public static enum STYLE {
        /** in the body */
        PLAIN,
        QUERY,
        MATRIX,
        /** fills a {name} in the path */
        TEMPLATE,
        HEADER,
        FORM
    }

    String getName();

    STYLE getStyle();

    boolean isOptional();

    /**
     * @return the short type name, e.g. "string", or a class name
     */
    String getType();

    Type getGenericType();

    Set<String> getSupportedTypeNames();
}
