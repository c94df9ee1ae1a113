package com.priraro.converters.impl;

import com.priraro.attributes.api.AttributeValueConverter;
import com.priraro.common.api.SupportedTargets;
import com.priraro.converters.api.StringConverter;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.inject.Singleton;

/**
 * Dates as ISO 8601 UTC text with milliseconds, e.g. "2014-09-19T10:15:30.000Z"; unparseable
 * text gives IllegalArgumentException. Null converts to null.
 */
@SupportedTargets({Date.class})
@Singleton
public class DateStringConverter extends AttributeValueConverter<Date>
    implements StringConverter<Date> {

  public static final String PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

  @Override
  public String toString(Date value) {
    return null == value ? null : format().format(value);
  }

  @Override
  public Date valueOf(CharSequence value) {
    try {
      return null == value ? null : format().parse(value.toString().trim());
    } catch (ParseException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /** A new format per call, as formats are not thread-safe. */
  private static DateFormat format() {
    SimpleDateFormat format = new SimpleDateFormat(PATTERN);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format;
  }
}
