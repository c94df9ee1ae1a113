package com.priraro.model.spi.marshallers.common;

import com.priraro.i18n.Code;
import com.priraro.i18n.Level;
import com.priraro.i18n.LimitInvocations;
import com.priraro.i18n.LogBundle;
import com.priraro.i18n.Message;
import com.priraro.i18n.Severity;

@LogBundle
public interface LogMessages {

  @Message("A Data value was dropped: no {0} was given")
  @Code(1)
  @Severity(Level.WARNING)
  @LimitInvocations(1)
  void dataMarshallingIsLossy(Class<?> missingHandler);
}
