package com.priraro.model.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a getter of an entity interface as a relation to other entities.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RelationshipDefinition {
  boolean ownership() default false;

  /** The singular name used in the generated add/remove methods. */
  String instanceName() default "";

  /** The inverse relation on the related type. */
  String from() default "";
}
