package com.priraro.transaction.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares transaction boundaries for a method or for all methods of a type. The annotation is inherited.
 */
@Target({
        // Allowed on methods and types. @Inherited covers only the type-level use: an overriding
        // method does not inherit a method annotation.
        ElementType.METHOD, ElementType.TYPE
})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface Transactional {
    enum Attribute {
        MANDATORY, NEVER, NOT_SUPPORTED, REQUIRED, REQUIRES_NEW, SUPPORTS
    }

    /**
     * Sets the transaction attribute for entire class where annotation is used or for a method.
     * Default is REQUIRED.
     */
    Attribute value() default Attribute.REQUIRED;
}
