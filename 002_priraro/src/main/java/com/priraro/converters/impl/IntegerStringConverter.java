package com.priraro.converters.impl;

import com.priraro.attributes.api.AttributeValueConverter;
import com.priraro.common.api.SupportedTargets;
import com.priraro.converters.api.StringConverter;

import javax.inject.Singleton;

/**
 * Decimal integer text. Null converts to null.
 */
@SupportedTargets({Integer.class, int.class})
@Singleton
public class IntegerStringConverter extends AttributeValueConverter<Integer>
    implements StringConverter<Integer> {

  @Override
  public String toString(Integer value) {
    return null == value ? null : value.toString();
  }

  @Override
  public Integer valueOf(CharSequence value) {
    return null == value ? null : Integer.valueOf(value.toString().trim());
  }
}
