package com.priraro.mobile.android.inject;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field, or a method taking one argument, to receive the view with the given id once the
 * component's content view is set.
 * @see com.priraro.mobile.android.inject.spi.InjectViewInjectionPointFactory
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.METHOD })
public @interface InjectView {
  /**
   * @return the id of the view, as passed to findViewById.
   */
  int value();
}
