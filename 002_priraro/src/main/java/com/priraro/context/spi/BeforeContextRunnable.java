package com.priraro.context.spi;

import com.priraro.context.api.Context;
import com.priraro.inject.Contract;

/**
 * Services called with each context just before work runs in it, e.g. to add attributes.
 */
@Contract
public interface BeforeContextRunnable {

  void runBefore(Context ctx) throws Exception;
}
