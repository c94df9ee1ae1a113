package com.priraro.model.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * On an entity class: instances relate to the given type or class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RelatesTo {
  /** The related type name; when set it wins over entityClass. */
  String type() default "";

  /** The relation name; "" for the collection name. */
  String relation() default "";

  Class<?> entityClass() default Object.class;

  boolean multiValued() default true;

  boolean ownership() default false;

  String from() default "";
}
