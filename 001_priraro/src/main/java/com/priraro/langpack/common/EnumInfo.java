package com.priraro.langpack.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * An enum met while mapping types, to be generated as a common type. Enums are equal when their
 * full names are.
 */
public class EnumInfo {

  private final String fullName;
  private final String name;
  private final List<String> values;

  /**
   * @param enumClass the enum; nested enums keep their package and lose the enclosing class
   */
  public EnumInfo(Class<?> enumClass) {
    this.name = enumClass.getSimpleName();
    String pkg = LangPackUtils.getPackageName(enumClass.getName());
    this.fullName = (null == pkg) ? name : pkg + "." + name;
    List<String> names = new ArrayList<String>();
    for (Object constant : enumClass.getEnumConstants()) {
      names.add(((Enum<?>) constant).name());
    }
    this.values = Collections.unmodifiableList(names);
  }

  public String getFullName() {
    return fullName;
  }

  public String getName() {
    return name;
  }

  public Collection<String> getValues() {
    return values;
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof EnumInfo && fullName.equals(((EnumInfo) obj).fullName);
  }

  @Override
  public int hashCode() {
    return fullName.hashCode();
  }
}
