package com.priraro.model.api.common;

import com.priraro.api.MagnetUri;
import com.priraro.attributes.api.AttributeType;
import com.priraro.attributes.api.AttributeTypeBuilder;
import com.priraro.attributes.api.AttributeValueConverter;
import com.priraro.attributes.common.AbstractCoreAttributeType;
import com.priraro.converters.impl.*;

import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Makes attribute type builders by class or by kind, and gives the value converter of a class.
 */
public final class AttributeTypeBuilderFactory {

  private static final Map<Class<?>, AttributeValueConverter<?>> CONVERTERS = new HashMap<>();

  static {
    register(new BasicStringConverter(), String.class);
    register(new BooleanStringConverter(), Boolean.class, boolean.class);
    register(new ByteStringConverter(), Byte.class, byte.class);
    register(new CharStringConverter(), Character.class, char.class);
    register(new ShortStringConverter(), Short.class, short.class);
    register(new IntegerStringConverter(), Integer.class, int.class);
    register(new LongStringConverter(), Long.class, long.class);
    register(new FloatStringConverter(), Float.class, float.class);
    register(new DoubleStringConverter(), Double.class, double.class);
    register(new BigIntegerStringConverter(), java.math.BigInteger.class);
    register(new BigDecimalStringConverter(), java.math.BigDecimal.class);
    register(new DateStringConverter(), java.util.Date.class);
    register(new MagnetUriStringConverter(), MagnetUri.class);
    register(new UriStringConverter(), URI.class);
    register(new UrlStringConverter(), URL.class);
    register(new UuidStringConverter(), java.util.UUID.class);
    register(new ByteArrayStringConverter(), byte[].class);
  }

  private AttributeTypeBuilderFactory() {
  }

  private static void register(Object converter, Class<?>... classes) {
    for (Class<?> c : classes) {
      CONVERTERS.put(c, (AttributeValueConverter<?>) converter);
    }
  }

  /**
   * The converter for values of a class: a registered one, by constant name for enums, the text
   * itself for Object; null for other classes.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static AttributeValueConverter<?> getValueConverter(final Class<?> clazz) {
    AttributeValueConverter<?> converter = CONVERTERS.get(clazz);
    if (converter == null && clazz.isEnum()) {
      converter = new AttributeValueConverter<Enum>() {
        @Override
        public String toString(Enum value) {
          return value == null ? null : value.name();
        }

        @Override
        public Enum valueOf(CharSequence value) {
          return value == null ? null : Enum.valueOf((Class<Enum>) clazz, value.toString());
        }
      };
    } else if (converter == null && clazz == Object.class) {
      converter = CONVERTERS.get(String.class);
    }
    return converter;
  }

  /**
   * A builder for values of a class; componentClass is the element of a list or the target of a
   * reference.
   * @throws com.priraro.attributes.common.UnknownAttributeTypeException when no type fits
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static AttributeTypeBuilder<?> getAttributeTypeBuilder(Class<?> actualClass, Class<?> componentClass) {
    return new CoreAttributeType(actualClass, componentClass);
  }

  /** A builder for a kind of value, typed by the kind's class. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static AttributeTypeBuilder<?> getBuilderForType(AttributeType.Type type) {
    return new CoreAttributeType(type.getActualClass(), null, type);
  }

  static class CoreAttributeType<T> extends AbstractCoreAttributeType<T> {
    CoreAttributeType(Class<T> actualClass, Class<?> componentClass) {
      super(actualClass, componentClass);
    }

    CoreAttributeType(Class<T> actualClass, Class<?> componentClass, Type type) {
      super(actualClass, componentClass, type);
    }
  }
}
