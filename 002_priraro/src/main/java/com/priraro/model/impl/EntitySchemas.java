package com.priraro.model.impl;

import com.priraro.attributes.api.AttributeSchema;
import com.priraro.attributes.api.AttributeSchemaBuilder;
import com.priraro.attributes.api.AttributeTypeBuilder;
import com.priraro.common.api.Description;
import com.priraro.common.api.IterableResource;
import com.priraro.common.api.Reference;
import com.priraro.common.api.SecuritySensitive;
import com.priraro.model.annotations.AttributeDefault;
import com.priraro.model.annotations.AttributeDefinition;
import com.priraro.model.annotations.ComponentDefinition;
import com.priraro.model.annotations.EntityDefinition;
import com.priraro.model.annotations.RelationshipDefinition;
import com.priraro.model.api.Resource;
import com.priraro.model.api.common.BasicAttributeSchema;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.WildcardType;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.inject.Named;

/**
 * Builds, once per interface, the schemas an entity or node interface declares through its
 * annotations: attributes from {@code @AttributeDefinition} getters, relations from
 * {@code @RelationshipDefinition} getters.
 */
public final class EntitySchemas {

  private static final Map<Class<?>, EntitySchemas> CACHE = new ConcurrentHashMap<>();

  private final AttributeSchema attributeSchema;
  private final BasicRelationshipSchema relationshipSchema = new BasicRelationshipSchema();

  public static EntitySchemas of(Class<?> iface) {
    EntitySchemas s = CACHE.get(iface);
    if (s == null) {
      s = new EntitySchemas(iface);
      EntitySchemas old = CACHE.putIfAbsent(iface, s);
      s = old != null ? old : s;
    }
    return s;
  }

  public AttributeSchema getAttributeSchema() {
    return attributeSchema;
  }

  public BasicRelationshipSchema getRelationshipSchema() {
    return relationshipSchema;
  }

  /** The attribute or relation name of a getter: getEMails gives "eMails", isPreferred "preferred". */
  public static String propertyName(String getter) {
    String n = getter.startsWith("is") ? getter.substring(2)
        : getter.startsWith("get") ? getter.substring(3) : getter;
    return n.isEmpty() ? n : Character.toLowerCase(n.charAt(0)) + n.substring(1);
  }

  @SuppressWarnings("unchecked")
  private EntitySchemas(Class<?> iface) {
    Named named = iface.getAnnotation(Named.class);
    EntityDefinition ed = iface.getAnnotation(EntityDefinition.class);
    Description desc = iface.getAnnotation(Description.class);
    AttributeSchemaBuilder sb = BasicAttributeSchema.builder()
        .entityClass(iface.getName())
        .type(named != null ? named.value() : iface.getSimpleName())
        .collection(ed != null ? ed.collection() : null)
        .description(desc != null ? desc.value() : null);
    for (Method m : iface.getMethods()) {
      if (m.getParameterTypes().length != 0) {
        continue;
      }
      String name = propertyName(m.getName());
      AttributeDefinition ad = m.getAnnotation(AttributeDefinition.class);
      RelationshipDefinition rd = m.getAnnotation(RelationshipDefinition.class);
      if (ad != null) {
        ComponentDefinition cd = m.getAnnotation(ComponentDefinition.class);
        Class<?> component = cd != null ? cd.clazz() : typeArgument(m);
        if (component == null && Reference.class.isAssignableFrom(m.getReturnType())) {
          component = Object.class;
        }
        AttributeTypeBuilder<?> atb = sb.addAttributeComponentClass(name, m.getReturnType(),
            Collection.class.isAssignableFrom(m.getReturnType()) || Reference.class.isAssignableFrom(m.getReturnType())
                ? component : null);
        atb.required(ad.required()).searchable(ad.searchable()).visible(ad.visible())
            .securitySensitive(m.isAnnotationPresent(SecuritySensitive.class));
        if (cd != null) {
          atb.componentName(cd.name());
        }
        Description d = m.getAnnotation(Description.class);
        if (d != null) {
          atb.description(d.value());
        }
        AttributeDefault def = m.getAnnotation(AttributeDefault.class);
        if (def != null) {
          atb.defaultValue(def.value());
        }
      } else if (rd != null) {
        boolean multi = IterableResource.class.isAssignableFrom(m.getReturnType())
            || Collection.class.isAssignableFrom(m.getReturnType());
        Class<?> to = multi ? typeArgument(m) : m.getReturnType();
        relationshipSchema.getDefinitionBuilder().name(name)
            .fromEntityClass((Class<? extends Resource>) iface)
            .toEntityClass((Class<? extends Resource>) to)
            .multiValued(multi).ownership(rd.ownership()).from(rd.from()).build();
      }
    }
    attributeSchema = sb.build();
  }

  /** The class of the single type argument of a getter's return type, or null. */
  private static Class<?> typeArgument(Method m) {
    if (!(m.getGenericReturnType() instanceof ParameterizedType)) {
      return null;
    }
    java.lang.reflect.Type arg = ((ParameterizedType) m.getGenericReturnType()).getActualTypeArguments()[0];
    if (arg instanceof WildcardType) {
      arg = ((WildcardType) arg).getUpperBounds()[0];
    }
    if (arg instanceof ParameterizedType) {
      arg = ((ParameterizedType) arg).getRawType();
    }
    return arg instanceof Class ? (Class<?>) arg : null;
  }
}
