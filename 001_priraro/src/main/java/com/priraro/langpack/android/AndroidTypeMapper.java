package com.priraro.langpack.android;

import com.priraro.attributes.api.AttributeType;
import com.priraro.langpack.common.AbstractField;
import com.priraro.langpack.common.AbstractTypeMapper;
import com.priraro.langpack.common.LangPackUtils;
import com.priraro.langpack.common.LangValidator;
import com.priraro.langpack.common.LocalTypeInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.inject.Singleton;

/**
 * Maps platform types to Java types for Android clients. Entities and enums are referred to by
 * their own names, which the generated beans and enums keep.
 */
@Singleton
public class AndroidTypeMapper extends AbstractTypeMapper {

  @Override
  public LocalTypeInfo getLocalType(Class<?> clazz, boolean optional) {
    if (void.class == clazz || Void.class == clazz) {
      return new LocalTypeInfo("void", "void", null, Collections.<String>emptySet());
    }
    if (clazz.isPrimitive()) {
      String name = optional ? wrapperOf(clazz) : clazz.getName();
      return new LocalTypeInfo(name, name, getMetaType(clazz), Collections.<String>emptySet());
    }
    if (clazz.isArray()) {
      LocalTypeInfo component = getLocalType(clazz.getComponentType(), false);
      return new LocalTypeInfo(component.getName() + "[]", component.getName() + "[]", getMetaType(clazz),
          component.getImportStatements());
    }
    if (Collection.class.isAssignableFrom(clazz)) {
      return getListType(getLocalType(Object.class, true));
    }
    String simpleName = clazz.getSimpleName();
    Set<String> imports = new TreeSet<String>();
    if (clazz.isEnum()) {
      addEnum(clazz);
      // the enum is generated as a top-level type of the same package
      imports.add(LangPackUtils.getPackageName(clazz.getName()) + "." + simpleName);
    } else if (null != clazz.getPackage() && !"java.lang".equals(clazz.getPackage().getName())) {
      imports.add(clazz.getCanonicalName());
    }
    return new LocalTypeInfo(simpleName, simpleName, getMetaType(clazz), imports);
  }

  @Override
  public LocalTypeInfo getListType(LocalTypeInfo elemType) {
    Set<String> imports = new TreeSet<String>(elemType.getImportStatements());
    imports.add(List.class.getName());
    return new LocalTypeInfo("List<" + elemType.getName() + ">", "List", AttributeType.Type.LIST, imports);
  }

  /**
   * Android beans are plain classes without a common parent.
   */
  @Override
  public LocalTypeInfo getResourceNodeType() {
    return null;
  }

  @Override
  protected Class<?> getResourceNodeClass() {
    return null;
  }

  @Override
  public AbstractField attribute2Field(AttributeType<?> attribute, LangValidator langValidator) {
    return new AndroidField(attribute, this, langValidator);
  }

  private static String wrapperOf(Class<?> primitive) {
    if (int.class == primitive) {
      return "Integer";
    }
    if (char.class == primitive) {
      return "Character";
    }
    return LangPackUtils.upperFirstLetter(primitive.getName());
  }
}
