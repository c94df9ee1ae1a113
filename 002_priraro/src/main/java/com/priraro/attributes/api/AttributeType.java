package com.priraro.attributes.api;

import com.priraro.api.MagnetUri;
import com.priraro.common.api.Reference;
import com.priraro.model.api.Resource;
import com.priraro.model.api.ResourceNode;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.net.URL;
import java.util.Collection;
import java.util.Date;
import java.util.UUID;

/**
 * The type of one attribute of a schema.
 */
public interface AttributeType<T> {

  /**
   * The kinds of attribute values, each with the name used on the wire.
   */
  enum Type {
    STRING("string", String.class),
    BOOLEAN("boolean", Boolean.class),
    BYTE("byte", Byte.class),
    CHARACTER("char", Character.class),
    SHORT("short", Short.class),
    INTEGER("integer", Integer.class),
    LONG("long", Long.class),
    FLOAT("float", Float.class),
    DOUBLE("double", Double.class),
    BIG_INTEGER("big-integer", BigInteger.class),
    BIG_DECIMAL("big-decimal", BigDecimal.class),
    DATE("date", Date.class),
    URI("uri", java.net.URI.class),
    URL("url", java.net.URL.class),
    UUID("uuid", java.util.UUID.class),
    MAGNET_URI("magnet-uri", MagnetUri.class),
    BYTES("bytes", byte[].class),
    OBJECT("object", Object.class),
    ENUM("enum", Enum.class),
    DATA("_data", Data.class),
    REFERENCE("_reference", Reference.class),
    LIST("_list", java.util.List.class),
    MAGNET_RESOURCE("_resource", Resource.class),
    MAGNET_NODE("_node", ResourceNode.class),
    MAGNET_BEAN("_bean", Object.class);

    private final String marshalledName;
    private final Class<?> actualClass;

    Type(String marshalledName, Class<?> actualClass) {
      this.marshalledName = marshalledName;
      this.actualClass = actualClass;
    }

    public String getMarshalledName() {
      return marshalledName;
    }

    public Class<?> getActualClass() {
      return actualClass;
    }

    /** The type with the given marshalled or constant name, or null. */
    public static Type getTypeForName(String name) {
      for (Type t : values()) {
        if (t.marshalledName.equals(name) || t.name().equals(name)) {
          return t;
        }
      }
      return null;
    }

    /** The type of values of a class (primitives as their wrappers), or null when none fits. */
    public static Type getTypeForClass(Class<?> clazz) {
      Class<?> c = clazz.isPrimitive() ? wrap(clazz) : clazz;
      for (Type t : values()) {
        if (t.actualClass == c && t != MAGNET_BEAN) {
          return t;
        }
      }
      if (c.isEnum()) {
        return ENUM;
      } else if (Data.class.isAssignableFrom(c)) {
        return DATA;
      } else if (Reference.class.isAssignableFrom(c)) {
        return REFERENCE;
      } else if (Collection.class.isAssignableFrom(c)) {
        return LIST;
      } else if (Resource.class.isAssignableFrom(c)) {
        return MAGNET_RESOURCE;
      } else if (ResourceNode.class.isAssignableFrom(c)) {
        return MAGNET_NODE;
      } else if (Date.class.isAssignableFrom(c)) {
        return DATE;
      } else if (c.isInterface()) {
        return MAGNET_BEAN;
      } else if (Class.class == c) {
        // Classes are marshalled as their names.
        return STRING;
      }
      return null;
    }

    private static Class<?> wrap(Class<?> p) {
      if (p == boolean.class) return Boolean.class;
      if (p == byte.class) return Byte.class;
      if (p == char.class) return Character.class;
      if (p == short.class) return Short.class;
      if (p == int.class) return Integer.class;
      if (p == long.class) return Long.class;
      if (p == float.class) return Float.class;
      if (p == double.class) return Double.class;
      return Void.class;
    }
  }

  String getName();

  /** The name used on the wire; the attribute name unless set otherwise. */
  String getSerializedName();

  Type getActualType();

  Class<T> getActualClass();

  /** The name of the actual class. */
  String getClassName();

  /** The element class of a list or the referenced class of a reference, else null. */
  Class<?> getComponentClass();

  /** The type name of the element of a list or bean attribute, if any. */
  String getComponentName();

  AttributeValueConverter<T> getValueConverter();

  AttributeValueConverter<?> getComponentValueConverter();

  boolean isRequired();

  boolean isVisible();

  boolean isSecuritySensitive();

  boolean isMultiValued();

  /** The default in text form, or null. */
  String getDefaultValue();
}
