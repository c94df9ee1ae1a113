package com.priraro.converters.impl;

import com.priraro.attributes.api.AttributeValueConverter;
import com.priraro.common.api.SupportedTargets;
import com.priraro.converters.api.StringConverter;

import javax.inject.Singleton;

/**
 * Float text. Null converts to null.
 */
@SupportedTargets({Float.class, float.class})
@Singleton
public class FloatStringConverter extends AttributeValueConverter<Float>
    implements StringConverter<Float> {

  @Override
  public String toString(Float value) {
    return null == value ? null : value.toString();
  }

  @Override
  public Float valueOf(CharSequence value) {
    return null == value ? null : Float.valueOf(value.toString().trim());
  }
}
