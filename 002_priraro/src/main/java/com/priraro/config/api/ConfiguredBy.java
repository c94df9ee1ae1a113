package com.priraro.config.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The service is built per configuration of the given config-bean type, and receives that bean
 * (or its ProviderConfiguration) at construction or injection.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface ConfiguredBy {

    /** The config-bean interface. */
    Class<?> value();

    /** A class implementing the bean with a no-argument constructor giving the defaults. */
    Class<?> defaultConfig() default Void.class;
}
