package com.priraro.controller.spi;

import com.priraro.inject.Contract;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

/**
 * Adds to a parameter's description from one of its annotations; registered under the
 * annotation's class name.
 */
@Contract
public interface ParamInfoProvider {

    /**
     * @param position the parameter position, starting at 0
     * @return the values to merge into the parameter, or null
     */
    ParamInfo getParamInfo(Method method, int position, Annotation annotation);
}
