package com.priraro.controller.api;

/**
 * A bean version of the meta data about a bean property.
 */
public interface BeanProperty {

  BeanType getBeanType();

  String getName();
}
