package com.priraro.attributes.api;

/**
 * Converts attribute values of one type to and from their text form.
 */
public abstract class AttributeValueConverter<T> {

  public abstract String toString(T value);

  public abstract T valueOf(CharSequence value);

  public T valueOf(String value) {
    return valueOf((CharSequence) value);
  }

  /** Converts a value known only as Object; it must be of the converter's type. */
  @SuppressWarnings("unchecked")
  public String objectToString(Object value) {
    return toString((T) value);
  }
}
