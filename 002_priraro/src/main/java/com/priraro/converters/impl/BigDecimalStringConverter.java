package com.priraro.converters.impl;

import com.priraro.attributes.api.AttributeValueConverter;
import com.priraro.common.api.SupportedTargets;
import com.priraro.converters.api.StringConverter;

import java.math.BigDecimal;

import javax.inject.Singleton;

/**
 * Decimal text of any size and scale. Null converts to null.
 */
@SupportedTargets({BigDecimal.class})
@Singleton
public class BigDecimalStringConverter extends AttributeValueConverter<BigDecimal>
    implements StringConverter<BigDecimal> {

  @Override
  public String toString(BigDecimal value) {
    return null == value ? null : value.toString();
  }

  @Override
  public BigDecimal valueOf(CharSequence value) {
    return null == value ? null : new BigDecimal(value.toString().trim());
  }
}
