package com.priraro.converters.impl;

import com.priraro.attributes.api.AttributeValueConverter;
import com.priraro.common.api.SupportedTargets;
import com.priraro.converters.api.StringConverter;

import java.util.UUID;

import javax.inject.Singleton;

/**
 * UUID text. Null converts to null.
 */
@SupportedTargets({UUID.class})
@Singleton
public class UuidStringConverter extends AttributeValueConverter<UUID>
    implements StringConverter<UUID> {

  @Override
  public String toString(UUID value) {
    return null == value ? null : value.toString();
  }

  @Override
  public UUID valueOf(CharSequence value) {
    return null == value ? null : UUID.fromString(value.toString().trim());
  }
}
