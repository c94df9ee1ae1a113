package com.priraro.model.impl;

import com.priraro.i18n.Code;
import com.priraro.i18n.Level;
import com.priraro.i18n.LogBundle;
import com.priraro.i18n.Message;
import com.priraro.i18n.Severity;
import com.priraro.model.api.ResourceSchemaProvider;

@LogBundle
public interface LogMessages {

  @Message("Registering schema provider {0}")
  @Code(1)
  @Severity(Level.FINE)
  void processingBean(ResourceSchemaProvider provider);

  @Message("Expected the invocation to carry a {0}")
  @Code(2)
  @Severity(Level.WARNING)
  void expectedToHaveContextAndUser(String what);

  @Message("Error invoking the delegate")
  @Code(3)
  @Severity(Level.SEVERE)
  void errorInvokingDelegate(Exception e);
}
