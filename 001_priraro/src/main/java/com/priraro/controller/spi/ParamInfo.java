package com.priraro.controller.spi;

import java.lang.reflect.Type;
import java.util.Set;

/**
 * Description of a controller method parameter. A null value means "not known".
 */
public interface ParamInfo {

    Class<?> getType();

    /**
     * @return the short type name, e.g. "string"
     */
    String getTypeName();

    Type getGenericType();

    /**
     * @return the classes accepted for this parameter (for a target: the resource classes)
     */
    Set<Class<?>> getSupportedTypes();

    Set<String> getSupportedTypeNames();

    String getName();

    Boolean isOptional();

    /**
     * @return true when the parameter is a Reference to its type
     */
    Boolean isReference();

    String getDescription();

    Object getDefaultValue();
}
