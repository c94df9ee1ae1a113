package com.priraro.platform.controller.client.api.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Retained at runtime on types, so the XML schema type can be read reflectively from the model
 * class. xmlType has no default.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target( { ElementType.TYPE })
public @interface Origin {

    /**
     * <p>The XML schema type that is associated with the annotated Java class,
     * the annotated type ultimately is derived from this type.</p>
     *
     * @return the associated XML Schema type that was the basis
     *         of the annotated Java model object
     */
    String xmlType();

}
