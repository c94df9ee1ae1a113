package com.priraro.converters.impl;

import com.priraro.attributes.api.AttributeValueConverter;
import com.priraro.common.api.SupportedTargets;
import com.priraro.converters.api.StringConverter;

import javax.inject.Singleton;

/**
 * A character as a one-character text; empty text gives null. Null converts to null.
 */
@SupportedTargets({Character.class, char.class})
@Singleton
public class CharStringConverter extends AttributeValueConverter<Character>
    implements StringConverter<Character> {

  @Override
  public String toString(Character value) {
    return null == value ? null : value.toString();
  }

  @Override
  public Character valueOf(CharSequence value) {
    return null == value ? null : (0 == value.length() ? null : Character.valueOf(value.charAt(0)));
  }
}
