package com.priraro.attributes.api;

/**
 * Fluent builder of an attribute type.
 */
public interface AttributeTypeBuilder<T> {

  AttributeTypeBuilder<T> name(String name);

  AttributeTypeBuilder<T> serializedName(String serializedName);

  AttributeTypeBuilder<T> description(String description);

  AttributeTypeBuilder<T> componentName(String componentName);

  AttributeTypeBuilder<T> required(boolean required);

  AttributeTypeBuilder<T> searchable(boolean searchable);

  AttributeTypeBuilder<T> visible(boolean visible);

  AttributeTypeBuilder<T> securitySensitive(boolean securitySensitive);

  AttributeTypeBuilder<T> multiValued(boolean multiValued);

  AttributeTypeBuilder<T> defaultValue(String defaultValue);

  AttributeType<T> build();
}
