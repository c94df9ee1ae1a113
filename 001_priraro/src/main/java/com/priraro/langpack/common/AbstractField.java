package com.priraro.langpack.common;

import com.priraro.attributes.api.AttributeType;
import com.priraro.common.PlatformRuntimeException;

import java.util.Collection;

/**
 * A bean field generated from one entity attribute.
 */
public abstract class AbstractField<T> {

  protected final AttributeType<T> attribute;
  protected final AbstractTypeMapper typeMapper;
  protected final String name;
  protected final boolean multiValued;
  protected final LocalTypeInfo localType;
  protected final LocalTypeInfo componentType;

  /**
   * @throws PlatformRuntimeException if the attribute's type cannot be mapped
   */
  protected AbstractField(AttributeType<T> attribute, AbstractTypeMapper typeMapper, LangValidator nameConvention) {
    this.attribute = attribute;
    this.typeMapper = typeMapper;
    this.name = nameConvention.fixName(attribute.getName());
    Class<?> actualClass = attribute.getActualClass();
    if (null == actualClass) {
      throw new PlatformRuntimeException("no type for attribute " + attribute.getName());
    }
    this.multiValued = attribute.isMultiValued() || Collection.class.isAssignableFrom(actualClass);
    if (multiValued) {
      componentType = (null != attribute.getComponentClass())
          ? typeMapper.getLocalType(attribute.getComponentClass(), true)
          : typeMapper.getLocalType(null != attribute.getComponentName() ? attribute.getComponentName()
              : Object.class.getName(), true);
      localType = typeMapper.getListType(componentType);
    } else {
      componentType = null;
      localType = typeMapper.getLocalType(actualClass, false);
    }
  }

  public String getName() {
    return name;
  }

  /**
   * @return the field's type as written in code
   */
  public String getTypeName() {
    return localType.getName();
  }

  public Class<?> getActualClass() {
    return attribute.getActualClass();
  }

  /**
   * A common field is one the beans' default parent type already has, so it is not generated.
   */
  public boolean isCommonField() {
    return typeMapper.isCommonAttribute(attribute.getName());
  }

  public Collection<String> getImport() {
    return localType.getImportStatements();
  }

  public boolean isMultiValued() {
    return multiValued;
  }

  public Collection<String> getComponentTypeImport() {
    return componentType.getImportStatements();
  }
}
