package com.priraro.converters.impl;

import com.priraro.api.MagnetUri;
import com.priraro.attributes.api.AttributeValueConverter;
import com.priraro.common.api.SupportedTargets;
import com.priraro.converters.api.StringConverter;

import javax.inject.Singleton;

/**
 * Text form of a MagnetUri. Null converts to null.
 */
@SupportedTargets({MagnetUri.class})
@Singleton
public class MagnetUriStringConverter extends AttributeValueConverter<MagnetUri>
    implements StringConverter<MagnetUri> {

  @Override
  public String toString(MagnetUri value) {
    return null == value ? null : value.toString();
  }

  @Override
  public MagnetUri valueOf(CharSequence value) {
    return null == value ? null : MagnetUri.create(value.toString());
  }
}
