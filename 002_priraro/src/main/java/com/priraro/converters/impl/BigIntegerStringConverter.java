package com.priraro.converters.impl;

import com.priraro.attributes.api.AttributeValueConverter;
import com.priraro.common.api.SupportedTargets;
import com.priraro.converters.api.StringConverter;

import java.math.BigInteger;

import javax.inject.Singleton;

/**
 * Decimal text of any size. Null converts to null.
 */
@SupportedTargets({BigInteger.class})
@Singleton
public class BigIntegerStringConverter extends AttributeValueConverter<BigInteger>
    implements StringConverter<BigInteger> {

  @Override
  public String toString(BigInteger value) {
    return null == value ? null : value.toString();
  }

  @Override
  public BigInteger valueOf(CharSequence value) {
    return null == value ? null : new BigInteger(value.toString().trim());
  }
}
