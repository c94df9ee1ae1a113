package com.priraro.converters.impl;

import com.priraro.attributes.api.AttributeValueConverter;
import com.priraro.common.api.SupportedTargets;
import com.priraro.converters.api.StringConverter;

import java.net.MalformedURLException;
import java.net.URL;

import javax.inject.Singleton;

/**
 * URL text; malformed text gives IllegalArgumentException. Null converts to null.
 */
@SupportedTargets({URL.class})
@Singleton
public class UrlStringConverter extends AttributeValueConverter<URL>
    implements StringConverter<URL> {

  @Override
  public String toString(URL value) {
    return null == value ? null : value.toExternalForm();
  }

  @Override
  public URL valueOf(CharSequence value) {
    try {
      return null == value ? null : new URL(value.toString());
    } catch (MalformedURLException e) {
      throw new IllegalArgumentException(e);
    }
  }
}
