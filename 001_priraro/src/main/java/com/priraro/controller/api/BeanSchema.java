package com.priraro.controller.api;

import java.util.List;

/**
 * A bean version of the meta data that describes a bean.
 */
public interface BeanSchema {

  String getDescription();

  String getName();

  String getPluralName();

  List<BeanProperty> getProperties();

  String getShortName();
}
