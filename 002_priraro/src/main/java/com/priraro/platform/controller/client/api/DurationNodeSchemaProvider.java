/*
 * A singleton schema provider for DurationNode that passes the interface to BaseSchemaProvider,
 * and is registered under DurationNode.NAME and the second alias given.
 */
package com.priraro.platform.controller.client.api;

import com.priraro.inject.NamedAlias;
import com.priraro.model.api.ResourceSchemaProvider;
import com.priraro.model.impl.BaseSchemaProvider;

import javax.inject.Singleton;

/**
 * Schema Provider for {@code DurationNode}.
 */
@Singleton
@NamedAlias(value = {DurationNode.NAME, ""})
public class DurationNodeSchemaProvider extends BaseSchemaProvider implements ResourceSchemaProvider {
  public DurationNodeSchemaProvider() {
    super(DurationNode.class);
  }
}
