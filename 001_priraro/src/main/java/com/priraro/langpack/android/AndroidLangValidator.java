package com.priraro.langpack.android;

import com.priraro.controller.schema.spi.ControllerParam;
import com.priraro.langpack.common.Inflector;
import com.priraro.langpack.common.LangValidator;

import javax.inject.Singleton;
import javax.lang.model.SourceVersion;

/**
 * Java naming rules for Android clients.
 */
@Singleton
public class AndroidLangValidator implements LangValidator {

  @Override
  public boolean isKeyword(String candidate) {
    return SourceVersion.isKeyword(candidate);
  }

  @Override
  public String fixName(String candidate) {
    return fixName(candidate, null);
  }

  /**
   * A null or empty name gives "", so the caller can name it from its type.
   */
  @Override
  public String fixName(String candidate, Integer position) {
    if (null == candidate || candidate.isEmpty()) {
      return "";
    }
    return Inflector.getInstance().toJavaName(candidate);
  }

  @Override
  public boolean supportMethodOverload() {
    return true;
  }

  @Override
  public boolean supportNamespaceMapping() {
    return false;
  }

  @Override
  public boolean supportInheritance() {
    return true;
  }

  /**
   * @return the JAX-RS annotation for the style, or "" for a parameter sent as the body
   */
  @Override
  public String translateParameterStyle(ControllerParam.STYLE paramStyle) {
    switch (paramStyle) {
      case TEMPLATE:
        return "javax.ws.rs.PathParam";
      case QUERY:
        return "javax.ws.rs.QueryParam";
      case FORM:
        return "javax.ws.rs.FormParam";
      case HEADER:
        return "javax.ws.rs.HeaderParam";
      default:
        return "";
    }
  }

  /**
   * @return the suffix that makes a keyword usable as a name, else ""
   */
  @Override
  public String getDecoration(String candidate) {
    return isKeyword(candidate) ? "_" : "";
  }
}
