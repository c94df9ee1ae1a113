package com.priraro.rest.spi;

import com.priraro.inject.Contract;

/**
 * An interface defining a REST wrapper.
 */
@Contract
@Deprecated
public interface RestWrapper {
}
