package com.priraro.langpack.java;

import com.priraro.attributes.api.AttributeType;
import com.priraro.langpack.common.AbstractField;
import com.priraro.langpack.common.AbstractTypeMapper;
import com.priraro.langpack.common.LangPackUtils;
import com.priraro.langpack.common.LangValidator;

/**
 * A bean field with Java accessor names.
 */
public class JavaField<T> extends AbstractField<T> {

  public JavaField(AttributeType<T> attr, AbstractTypeMapper typeMapper, LangValidator nameConvention) {
    super(attr, typeMapper, nameConvention);
  }

  /**
   * "isX" for a primitive boolean, "getX" otherwise.
   */
  public String getGetterName() {
    return ("boolean".equals(getTypeName()) ? "is" : "get") + LangPackUtils.upperFirstLetter(name);
  }

  public String getSetterName() {
    return "set" + LangPackUtils.upperFirstLetter(name);
  }
}
