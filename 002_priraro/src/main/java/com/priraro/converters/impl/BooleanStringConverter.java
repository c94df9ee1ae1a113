package com.priraro.converters.impl;

import com.priraro.attributes.api.AttributeValueConverter;
import com.priraro.common.api.SupportedTargets;
import com.priraro.converters.api.StringConverter;

import javax.inject.Singleton;

/**
 * Boolean text: "true" in any case is true, any other text false. Null converts to null.
 */
@SupportedTargets({Boolean.class, boolean.class})
@Singleton
public class BooleanStringConverter extends AttributeValueConverter<Boolean>
    implements StringConverter<Boolean> {

  @Override
  public String toString(Boolean value) {
    return null == value ? null : value.toString();
  }

  @Override
  public Boolean valueOf(CharSequence value) {
    return null == value ? null : Boolean.valueOf(value.toString().trim());
  }
}
