/*
 * Connection service provider named "apache-rest" for http and https. Each createConnectionService
 * call returns a new ApacheRestConnectionServiceImpl bound to the given configuration.
 */
package com.priraro.rest.client.impl;

import com.priraro.common.api.Reference;
import com.priraro.connection.ConnectionService;
import com.priraro.connection.ConnectionServiceConfigBean;
import com.priraro.connection.spi.ConnectionServiceProvider;
import com.priraro.core.api.ServicesWriteable;

import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ApacheRestConnectionServiceProviderImpl implements ConnectionServiceProvider {

	@Inject
	private Reference<ServicesWriteable> services;

	@Override
	public String getName() {
		return "apache-rest";
	}

	@Override
	public List<String> getSupportedProtocols() {
		// Lists https before http; the returned list has a fixed size.
		return Arrays.asList("https", "http");
	}

	@Override
	public ConnectionService createConnectionService(
			ConnectionServiceConfigBean cfg) {
		return new ApacheRestConnectionServiceImpl(cfg);
	}
}
