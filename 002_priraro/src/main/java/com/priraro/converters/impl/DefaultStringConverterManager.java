package com.priraro.converters.impl;

import com.priraro.common.api.SupportedTargets;
import com.priraro.converters.api.StringConverter;
import com.priraro.converters.api.StringConverterManager;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Singleton;

/**
 * Serves the converters of this package, each for the targets it declares.
 */
@Singleton
public class DefaultStringConverterManager implements StringConverterManager {

  private final Map<Class<?>, StringConverter<?>> converters =
      new HashMap<Class<?>, StringConverter<?>>();

  public DefaultStringConverterManager() {
    for (StringConverter<?> converter : new StringConverter<?>[] {
        new BasicStringConverter(), new BooleanStringConverter(), new ByteStringConverter(),
        new CharStringConverter(), new ShortStringConverter(), new IntegerStringConverter(),
        new LongStringConverter(), new BigIntegerStringConverter(), new FloatStringConverter(),
        new DoubleStringConverter(), new BigDecimalStringConverter(), new DateStringConverter(),
        new MagnetUriStringConverter(), new UriStringConverter(), new UrlStringConverter(),
        new UuidStringConverter() }) {
      for (Class<?> target : converter.getClass().getAnnotation(SupportedTargets.class).value()) {
        converters.put(target, converter);
      }
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> StringConverter<? extends T> getStringConverter(Class<T> type) {
    return (StringConverter<? extends T>) converters.get(type);
  }
}
