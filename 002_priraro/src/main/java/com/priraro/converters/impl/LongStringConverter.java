package com.priraro.converters.impl;

import com.priraro.attributes.api.AttributeValueConverter;
import com.priraro.common.api.SupportedTargets;
import com.priraro.converters.api.StringConverter;

import javax.inject.Singleton;

/**
 * Decimal long text. Null converts to null.
 */
@SupportedTargets({Long.class, long.class})
@Singleton
public class LongStringConverter extends AttributeValueConverter<Long>
    implements StringConverter<Long> {

  @Override
  public String toString(Long value) {
    return null == value ? null : value.toString();
  }

  @Override
  public Long valueOf(CharSequence value) {
    return null == value ? null : Long.valueOf(value.toString().trim());
  }
}
