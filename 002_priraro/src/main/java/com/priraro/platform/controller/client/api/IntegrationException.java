/*
 * Runtime exception for a failed controller call, whose text comes from the LogMessages resource
 * templates: the three-argument form uses exceptionTextInvoke, and the four-argument form adds the
 * fault text through faultExceptionTextInvoke.
 */
package com.priraro.platform.controller.client.api;

import com.priraro.common.PlatformRuntimeException;

/**
 * Thrown if the service call fails.
 */
public  class IntegrationException extends PlatformRuntimeException {
  private static final long serialVersionUID = -7613965941015551219L;

  public IntegrationException() {
    super();
  }

  /**
   * For example, ("save", "Orders", "timeout") gives "An exception happened invoking method:
   * 'save' on controller: 'Orders'. Exception message is: 'timeout'. More information available on
   * server log."
   */
  public IntegrationException(String methodName, String controllerClass, String exceptionMessage) {
    super(LogMessagesSingleton.getResources()
        .exceptionTextInvoke(methodName, controllerClass, exceptionMessage));
  }


  public IntegrationException(String methodName, String controllerClass, String exceptionMessage,
      String message) {
    super(LogMessagesSingleton.getResources()
        .faultExceptionTextInvoke(methodName, controllerClass, exceptionMessage, message));
  }
}
