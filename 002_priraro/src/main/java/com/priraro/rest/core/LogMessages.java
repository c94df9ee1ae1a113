/*
 * Declares the REST core's log calls, with annotations giving each call's code, severity and
 * message text; the two @Thrown calls take an exception argument.
 */
package com.priraro.rest.core;

import com.priraro.i18n.Code;
import com.priraro.i18n.Level;
import com.priraro.i18n.LogBundle;
import com.priraro.i18n.Message;
import com.priraro.i18n.Severity;
import com.priraro.i18n.Thrown;

import java.io.IOException;

@LogBundle
public interface LogMessages {
  @Thrown
  void freeMarkerResolveError(String name, IOException e);
  
  @Thrown
  void freeMarkerProcessingError(Exception e);
  
  @Code(1)
  @Severity(Level.FINER)
  @Message("Discovered Rest Service: {0}")
  void discoveredRestService(Object service);  
}
