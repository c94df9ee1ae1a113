/*
 * A singleton schema provider for QNameNode that passes the interface to BaseSchemaProvider, and
 * is registered under QNameNode.NAME and the second alias given.
 */
package com.priraro.platform.controller.client.api;

import com.priraro.inject.NamedAlias;
import com.priraro.model.api.ResourceSchemaProvider;
import com.priraro.model.impl.BaseSchemaProvider;

import javax.inject.Singleton;

/**
 * Schema Provider for {@code QNameNode}.
 */
@Singleton
@NamedAlias(value = {QNameNode.NAME, ""})
public class QNameNodeSchemaProvider extends BaseSchemaProvider implements ResourceSchemaProvider {
  public QNameNodeSchemaProvider() {
    super(QNameNode.class);
  }
}
