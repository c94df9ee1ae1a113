package com.priraro.converters.impl;

import com.priraro.attributes.api.AttributeValueConverter;
import com.priraro.common.api.SupportedTargets;
import com.priraro.converters.api.StringConverter;

import javax.inject.Singleton;

/**
 * Text as is. Null converts to null.
 */
@SupportedTargets({String.class})
@Singleton
public class BasicStringConverter extends AttributeValueConverter<String>
    implements StringConverter<String> {

  @Override
  public String toString(String value) {
    return null == value ? null : value;
  }

  @Override
  public String valueOf(CharSequence value) {
    return null == value ? null : value.toString();
  }
}
