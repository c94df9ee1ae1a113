package com.priraro.converters.impl;

import com.priraro.attributes.api.AttributeValueConverter;
import com.priraro.common.api.SupportedTargets;
import com.priraro.converters.api.StringConverter;

import java.net.URI;

import javax.inject.Singleton;

/**
 * URI text. Null converts to null.
 */
@SupportedTargets({URI.class})
@Singleton
public class UriStringConverter extends AttributeValueConverter<URI>
    implements StringConverter<URI> {

  @Override
  public String toString(URI value) {
    return null == value ? null : value.toString();
  }

  @Override
  public URI valueOf(CharSequence value) {
    return null == value ? null : URI.create(value.toString());
  }
}
