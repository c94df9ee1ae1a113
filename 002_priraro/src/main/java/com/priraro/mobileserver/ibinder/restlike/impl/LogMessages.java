package com.priraro.mobileserver.ibinder.restlike.impl;

import com.priraro.i18n.Code;
import com.priraro.i18n.Level;
import com.priraro.i18n.LogBundle;
import com.priraro.i18n.Message;
import com.priraro.i18n.Severity;

/** LogMessages in com.priraro.mobileserver.ibinder.restlike.impl and related packages */
@LogBundle
public interface LogMessages {

  /** A request (method and URI) is being written to the named file */
  @Code(1)
  @Severity(Level.INFO)
  @Message("marshalling request: {0} to file: {1}")
  void marshallingRequest(final Object request, final Object file);

  @Severity(Level.INFO)
  @Message("{0}: {1}")
  void debug(String tag, String message);
}
