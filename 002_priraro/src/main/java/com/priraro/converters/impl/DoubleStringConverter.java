package com.priraro.converters.impl;

import com.priraro.attributes.api.AttributeValueConverter;
import com.priraro.common.api.SupportedTargets;
import com.priraro.converters.api.StringConverter;

import javax.inject.Singleton;

/**
 * Double text. Null converts to null.
 */
@SupportedTargets({Double.class, double.class})
@Singleton
public class DoubleStringConverter extends AttributeValueConverter<Double>
    implements StringConverter<Double> {

  @Override
  public String toString(Double value) {
    return null == value ? null : value.toString();
  }

  @Override
  public Double valueOf(CharSequence value) {
    return null == value ? null : Double.valueOf(value.toString().trim());
  }
}
