/*
 * A singleton schema provider for ResponseNode that passes the interface to BaseSchemaProvider,
 * and is registered under ResponseNode.NAME and the second alias given.
 */
package com.priraro.platform.controller.client.api;

import com.priraro.inject.NamedAlias;
import com.priraro.model.api.ResourceSchemaProvider;
import com.priraro.model.impl.BaseSchemaProvider;

import javax.inject.Singleton;

/**
 * Schema Provider for {@code ResponseNode}.
 */
@Singleton
@NamedAlias(value = {ResponseNode.NAME, ""})
public class ResponseNodeSchemaProvider extends BaseSchemaProvider implements ResourceSchemaProvider {
  public ResponseNodeSchemaProvider() {
    super(ResponseNode.class);
  }
}
