/*
 * Injectable contract that adds no members to ConnectionServiceProvider.
 */
package com.priraro.rest.client.impl;

import com.priraro.connection.spi.ConnectionServiceProvider;
import com.priraro.inject.Contract;

@Contract
public interface ApacheRestConnectionServiceExt extends ConnectionServiceProvider {

}
