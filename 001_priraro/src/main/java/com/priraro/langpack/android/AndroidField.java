/*
 * Declares an Android-specific field type that adds nothing to JavaField and passes its attribute,
 * type mapper and name validator straight through.
 */
package com.priraro.langpack.android;

import com.priraro.attributes.api.AttributeType;
import com.priraro.langpack.common.AbstractTypeMapper;
import com.priraro.langpack.common.LangValidator;
import com.priraro.langpack.java.JavaField;

public class AndroidField<T> extends JavaField<T>
{
  public AndroidField(AttributeType<T> attr, AbstractTypeMapper typeMapper, LangValidator nameConvention)
  {
    super(attr, typeMapper, nameConvention);
  }
}
