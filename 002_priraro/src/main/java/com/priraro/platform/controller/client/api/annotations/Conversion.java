package com.priraro.platform.controller.client.api.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept at runtime so the factory method can be found by reflection. All three attributes lack
 * defaults and must be set on every use.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
/**
 * <p>Annotated method is a Java model object factory method that takes the generated JaxB
 * Java bean that models the equivalent XML and converts it the equivalent Java model object</p>
 *
 */
@Target( { ElementType.METHOD})
public @interface Conversion {

    String objectFactory();

    String convertMethod();

    String modelClass();
}
