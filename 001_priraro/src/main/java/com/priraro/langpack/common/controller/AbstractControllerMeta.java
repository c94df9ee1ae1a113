package com.priraro.langpack.common.controller;

import com.priraro.langpack.common.AbstractTypeMapper;
import com.priraro.langpack.common.LangValidator;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Base of the controller parts mapped for client generation.
 */
public abstract class AbstractControllerMeta {

  protected final AbstractTypeMapper typeMapper;
  protected final LangValidator langValidator;
  /**
   * True when the declared type has type arguments, so the generic type is mapped instead.
   */
  protected boolean isGenericType;

  protected AbstractControllerMeta(AbstractTypeMapper typeMapper, LangValidator langValidator) {
    this.typeMapper = typeMapper;
    this.langValidator = langValidator;
  }

  protected void checkGenericType(String type, Type genericType) {
    isGenericType = genericType instanceof ParameterizedType;
  }

  /**
   * @return the type as written in the target language
   */
  public abstract String getType();
}
