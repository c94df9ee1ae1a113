package com.priraro.model.beans;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 *  Example:
 *
 * interface Aware
 * {
 *     String getAwareName();
 * }
 *
 * abstract class BaseClass implements Aware
 * {
 *     @Override
 *     public String getAwareName()
 *     {
 *         return "BaseClass";
 *     }
 * }
 *
 * @ObjectProxy(Aware.class)
 * class DerivedClass extends BaseClass
 * {
 *     @Override
 *     public String getAwareName()
 *     {
 *         return "DerivedClass of " + super.getAwareName();
 *     }
 * }
 *
 */

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ObjectProxy
{
    // Runtime retention lets this be read reflectively, and it can only be placed on type
    // declarations. value names a class, as Aware.class does in the example.
    Class<?> value();
}
