package com.priraro.attributes.common;

import com.priraro.attributes.api.AttributeType;
import com.priraro.attributes.api.AttributeTypeBuilder;
import com.priraro.attributes.api.AttributeValueConverter;
import com.priraro.model.api.common.AttributeTypeBuilderFactory;

/**
 * An attribute type that is its own builder: the setters return this and build() returns this.
 */
public abstract class AbstractCoreAttributeType<T> implements AttributeType<T>, AttributeTypeBuilder<T> {
  private final Class<T> actualClass;
  private final Class<?> componentClass;
  private final Type actualType;
  private String name;
  private String serializedName;
  private String description;
  private String componentName;
  private String defaultValue;
  private boolean required;
  private boolean searchable;
  private boolean visible = true;
  private boolean securitySensitive;
  private boolean multiValued;

  protected AbstractCoreAttributeType(Class<T> actualClass) {
    this(actualClass, null);
  }

  protected AbstractCoreAttributeType(Class<T> actualClass, Class<?> componentClass) {
    this(actualClass, componentClass, Type.getTypeForClass(actualClass));
  }

  protected AbstractCoreAttributeType(Class<T> actualClass, Class<?> componentClass, Type actualType) {
    if (actualType == null) {
      throw new UnknownAttributeTypeException("No attribute type for " + actualClass.getName());
    }
    this.actualClass = actualClass;
    this.componentClass = componentClass;
    this.actualType = actualType;
    this.multiValued = actualType == Type.LIST;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getSerializedName() {
    return serializedName != null ? serializedName : name;
  }

  @Override
  public Type getActualType() {
    return actualType;
  }

  @Override
  public Class<T> getActualClass() {
    return actualClass;
  }

  @Override
  public String getClassName() {
    return actualClass.getName();
  }

  @Override
  public Class<?> getComponentClass() {
    return componentClass;
  }

  @Override
  public String getComponentName() {
    return componentName;
  }

  @Override
  @SuppressWarnings("unchecked")
  public AttributeValueConverter<T> getValueConverter() {
    return (AttributeValueConverter<T>) AttributeTypeBuilderFactory.getValueConverter(actualClass);
  }

  @Override
  public AttributeValueConverter<?> getComponentValueConverter() {
    return componentClass == null ? null : AttributeTypeBuilderFactory.getValueConverter(componentClass);
  }

  @Override
  public boolean isRequired() {
    return required;
  }

  @Override
  public boolean isVisible() {
    return visible;
  }

  @Override
  public boolean isSecuritySensitive() {
    return securitySensitive;
  }

  @Override
  public boolean isMultiValued() {
    return multiValued;
  }

  @Override
  public String getDefaultValue() {
    return defaultValue;
  }

  @Override
  public AbstractCoreAttributeType<T> name(String name) {
    this.name = name;
    return this;
  }

  @Override
  public AbstractCoreAttributeType<T> serializedName(String serializedName) {
    this.serializedName = serializedName;
    return this;
  }

  @Override
  public AbstractCoreAttributeType<T> description(String description) {
    this.description = description;
    return this;
  }

  @Override
  public AbstractCoreAttributeType<T> componentName(String componentName) {
    this.componentName = componentName;
    return this;
  }

  @Override
  public AbstractCoreAttributeType<T> required(boolean required) {
    this.required = required;
    return this;
  }

  @Override
  public AbstractCoreAttributeType<T> searchable(boolean searchable) {
    this.searchable = searchable;
    return this;
  }

  @Override
  public AbstractCoreAttributeType<T> visible(boolean visible) {
    this.visible = visible;
    return this;
  }

  @Override
  public AbstractCoreAttributeType<T> securitySensitive(boolean securitySensitive) {
    this.securitySensitive = securitySensitive;
    return this;
  }

  @Override
  public AbstractCoreAttributeType<T> multiValued(boolean multiValued) {
    this.multiValued = multiValued;
    return this;
  }

  @Override
  public AbstractCoreAttributeType<T> defaultValue(String defaultValue) {
    this.defaultValue = defaultValue;
    return this;
  }

  @Override
  public AttributeType<T> build() {
    return this;
  }

  @Override
  public String toString() {
    return name + ":" + actualType.getMarshalledName();
  }
}
