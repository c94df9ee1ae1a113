package com.priraro.beans.schema;

import com.priraro.attributes.api.AttributeSchema;
import com.priraro.attributes.api.AttributeSchemaBuilder;
import com.priraro.attributes.common.UnknownAttributeTypeException;
import com.priraro.common.api.Description;
import com.priraro.inject.NamedAlias;
import com.priraro.model.api.ResourceSchemaProvider;
import com.priraro.model.api.common.BasicAttributeSchema;
import com.priraro.model.api.relations.RelationshipSchema;
import com.priraro.model.impl.EntitySchemas;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;

/**
 * Schema of a plain bean interface: one attribute per getter. The type name is the first
 * non-empty alias of the provider, else the interface's simple name. Beans have no relations.
 */
public abstract class BeanSchemaProvider implements ResourceSchemaProvider {
  private final AttributeSchema schema;

  protected BeanSchemaProvider(Class<?> beanType) {
    String type = beanType.getSimpleName();
    NamedAlias alias = getClass().getAnnotation(NamedAlias.class);
    if (alias != null) {
      for (String a : alias.value()) {
        if (!a.isEmpty()) {
          type = a;
          break;
        }
      }
    }
    Description desc = beanType.getAnnotation(Description.class);
    AttributeSchemaBuilder builder = BasicAttributeSchema.builder().type(type).entityClass(beanType.getName())
        .description(desc != null ? desc.value() : null);
    for (Method m : beanType.getMethods()) {
      if (m.getParameterTypes().length != 0 || !(m.getName().startsWith("get") || m.getName().startsWith("is"))) {
        continue;
      }
      Class<?> component = null;
      if (m.getGenericReturnType() instanceof ParameterizedType) {
        java.lang.reflect.Type arg = ((ParameterizedType) m.getGenericReturnType()).getActualTypeArguments()[0];
        component = arg instanceof Class ? (Class<?>) arg : null;
      }
      try {
        builder.addAttributeComponentClass(EntitySchemas.propertyName(m.getName()), m.getReturnType(), component);
      } catch (UnknownAttributeTypeException e) {
        // a getter of no attribute type is not part of the schema
      }
    }
    schema = builder.build();
  }

  @Override
  public AttributeSchema getAttributeSchema() {
    return schema;
  }

  @Override
  public RelationshipSchema getRelationshipSchema() {
    return null;
  }
}
