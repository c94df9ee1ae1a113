package com.priraro.controller.schema.spi;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Set;

/**
 * One method of a controller as called over HTTP: path, method, parameters and media types.
 */
public interface ControllerMethod {

    public static enum METHOD {
        GET, POST, PUT, DELETE, HEAD, OPTIONS
    }

    /**
     * @return the name the method is known by (its explicit name or the Java name)
     */
    String getName();

    /**
     * @return the Java method name
     */
    String getOriginalName();

    String getDescription();

    /**
     * @return the path relative to the REST root
     */
    String getPath();

    METHOD getMethod();

    List<ControllerParam> getParameters();

    Set<String> getProduces();

    Set<String> getConsumes();

    /**
     * @return the short type name of the result, e.g. "string", "void" or a class name
     */
    String getReturnType();

    Type getGenericReturnType();

    Class<?> getReturnClass();

    /**
     * @return the example request the method was built from, if any
     */
    String getHttpRequestTemplate();
}
