package com.priraro.controller.api;

import com.priraro.beans.schema.BeanSchemaProvider;
import com.priraro.inject.NamedAlias;

import javax.annotation.Generated;
import javax.inject.Singleton;

@Generated(value = "com.priraro.beans.codegen.SchemaProviderGenerator", date = "2014-09-19T19:18Z")
@Singleton
@NamedAlias({"bean-type", ""})
public class BeanTypeSchemaProvider extends BeanSchemaProvider {

    public BeanTypeSchemaProvider() {
        super(BeanType.class); 
    }
     
}
