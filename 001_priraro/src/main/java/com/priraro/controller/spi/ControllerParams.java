package com.priraro.controller.spi;

import java.lang.annotation.Annotation;

/**
 * A parameter of a controller method, with its annotations and the element class of a collection.
 */
public interface ControllerParams extends ParamInfo {

    Annotation[] getAnnotations();

    /**
     * @return the element class of a collection parameter, or null
     */
    Class<?> getComponentClass();
}
