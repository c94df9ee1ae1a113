package com.priraro.langpack.common;

import com.priraro.i18n.Code;
import com.priraro.i18n.Level;
import com.priraro.i18n.LogBundle;
import com.priraro.i18n.Message;
import com.priraro.i18n.Severity;

/**
 * Messages about mapping entity schemas to generated beans.
 */
@LogBundle
public interface LangPackLogger {

  @Code(1)
  @Severity(Level.WARNING)
  @Message("Attribute {1} of {0} cannot be mapped, it is left out of the bean")
  void attributeNotMapped(String entityClass, String attrName);
}
