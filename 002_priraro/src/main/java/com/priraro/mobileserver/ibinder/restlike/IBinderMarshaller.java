package com.priraro.mobileserver.ibinder.restlike;

import com.priraro.inject.Contract;

import java.io.File;

/**
 * Marshaller interface.
 *
 */
@Contract
public interface IBinderMarshaller {
  /**
   * Execute a request and return a response JSON backed File
   * @param requestJSON The JSON with the request.
   * @return File
   */
  File execute(File requestJSON);
}
