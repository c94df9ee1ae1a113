package com.priraro.async.impl;

import com.priraro.async.spi.Tuple;
import com.priraro.attributes.api.Data;
import com.priraro.common.PlatformException;

/**
 * Method recorder interface. The implementation of this interface
 * has ability to record method and arguments that are used
 * for invocation.
 */
public interface Recorder
{
  /**
   * @return recorded method name
   */
  String getInvokedMethodName() throws PlatformException;
  
  /**
   * @return recorded argument types
   */
  Class<?>[] getInvokedMethodArgTypes() throws PlatformException;
  
  /**
   * @return recorded arguments
   */
  Object[] getInvokedMethodArgs() throws PlatformException;
  
  /**
   * Returns Tuple to hold ParameterTypes and Parameters together.
   * @return the tuple holding parameter types and parameters
   */
  Tuple<String,Data,Data,String> getInvokedMethodArgsAndArgTypes() throws PlatformException;
}
