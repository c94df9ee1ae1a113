package com.priraro.converters.impl;

import com.priraro.attributes.api.AttributeValueConverter;
import com.priraro.common.api.SupportedTargets;
import com.priraro.converters.api.StringConverter;

import javax.inject.Singleton;

/**
 * Decimal short text. Null converts to null.
 */
@SupportedTargets({Short.class, short.class})
@Singleton
public class ShortStringConverter extends AttributeValueConverter<Short>
    implements StringConverter<Short> {

  @Override
  public String toString(Short value) {
    return null == value ? null : value.toString();
  }

  @Override
  public Short valueOf(CharSequence value) {
    return null == value ? null : Short.valueOf(value.toString().trim());
  }
}
