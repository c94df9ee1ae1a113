package com.priraro.controller.api;

import com.priraro.beans.schema.BeanSchemaProvider;
import com.priraro.inject.NamedAlias;

import javax.annotation.Generated;
import javax.inject.Singleton;

@Singleton
@NamedAlias({"bean-property","",})
@Generated(value = "com.priraro.beans.codegen.SchemaProviderGenerator", date = "2014-09-19T17:55Z")
public class BeanPropertySchemaProvider extends BeanSchemaProvider {
  public BeanPropertySchemaProvider() {
    super(BeanProperty.class);
  }
}
