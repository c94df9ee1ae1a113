/*
 * Declares the module's log messages, each with a numeric code and a severity, plus two plain-text
 * resources that return formatted strings. The patterns use MessageFormat placeholders, where a
 * doubled single quote prints one quote.
 */
package com.priraro.platform.controller.client.api;

import com.priraro.i18n.Code;
import com.priraro.i18n.Level;
import com.priraro.i18n.LogBundle;
import com.priraro.i18n.Message;
import com.priraro.i18n.Resource;
import com.priraro.i18n.Severity;
import com.priraro.i18n.Thrown;

@LogBundle
public interface LogMessages {

  /**
   * {0} and {1} take the method and controller names, and the third argument is the throwable.
   */
  @Code(1)
  @Message("Error invoking method: ''{0}'' on controller: ''{1}''. Exception: {2}")
  @Severity(Level.WARNING)
  @Thrown
  void logErrorInvokingMethod(String methodName, String controllerClass,
      @Thrown Throwable exception);

  @Code(2)
  @Message("Error invoking bus {0}")
  @Severity(Level.WARNING)
  void exception(Exception exception);

  /**
   * Codes 3 and 4 share the same text and differ only in severity.
   */
  @Code(3)
  @Message("StackTrace: {0}")
  @Severity(Level.INFO)
  @Thrown
  void info(@Thrown Throwable throwable);

  @Code(4)
  @Message("StackTrace: {0}")
  @Severity(Level.WARNING)
  @Thrown
  void warning(@Thrown Throwable throwable);

  /**
   * Resources return text instead of logging it; IntegrationException builds its message from
   * these two.
   */
  @Resource("An exception happened invoking method: ''{0}'' on controller: ''{1}''. " +
      "Exception message is: ''{2}''. More information available on server log.")
  String exceptionTextInvoke(String methodName, String controllerClass, String message);

  @Resource("A fault exception happened invoking method: ''{0}'' on controller: ''{1}''. " +
      "Exception message is: ''{2}''. Fault is [{3}]. More information available on server log.")
  String faultExceptionTextInvoke(String methodName, String controllerClass, String message,
      String faultMessage);

}
