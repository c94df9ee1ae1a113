package com.priraro.converters.impl;

import com.priraro.attributes.api.AttributeValueConverter;
import com.priraro.common.api.SupportedTargets;
import com.priraro.converters.api.StringConverter;

import javax.inject.Singleton;

/**
 * Decimal byte text. Null converts to null.
 */
@SupportedTargets({Byte.class, byte.class})
@Singleton
public class ByteStringConverter extends AttributeValueConverter<Byte>
    implements StringConverter<Byte> {

  @Override
  public String toString(Byte value) {
    return null == value ? null : value.toString();
  }

  @Override
  public Byte valueOf(CharSequence value) {
    return null == value ? null : Byte.valueOf(value.toString().trim());
  }
}
