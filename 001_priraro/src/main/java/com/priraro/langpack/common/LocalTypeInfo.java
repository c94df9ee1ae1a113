package com.priraro.langpack.common;

import com.priraro.attributes.api.AttributeType;

import java.util.Collection;
import java.util.Collections;
import java.util.TreeSet;

/**
 * A type as written in the target language, with the imports it needs.
 */
public class LocalTypeInfo {

  private final String name;
  private final String simpleTypeName;
  private final AttributeType.Type metaType;
  private final Collection<String> importStatements;

  /**
   * @param name the type as written in code, e.g. "List&lt;User&gt;"
   * @param simpleTypeName the name without type arguments, e.g. "List"
   * @param metaType the attribute type it is marshalled as, or null
   * @param imports the imports it needs
   */
  public LocalTypeInfo(String name, String simpleTypeName, AttributeType.Type metaType, Collection<String> imports) {
    this.name = name;
    this.simpleTypeName = simpleTypeName;
    this.metaType = metaType;
    this.importStatements = Collections.unmodifiableSet(new TreeSet<String>(imports));
  }

  public String getName() {
    return name;
  }

  public String getSimpleTypeName() {
    return simpleTypeName;
  }

  public AttributeType.Type getMetaType() {
    return metaType;
  }

  public Collection<String> getImportStatements() {
    return importStatements;
  }

  @Override
  public String toString() {
    return name;
  }
}
