package com.priraro.async;

import com.priraro.controller.spi.Controller;
import com.priraro.inject.Contract;

/**
 * If implemented by any SDK service, an instance of this class is automatically
 * exported on behalf of that service's implementation ('controller') class.
 * The returned object's methods will be asynchronous versions of the original
 * 'controller' class methods.
 *
 */
@Contract
public interface AsyncController<S extends Controller> {
}
