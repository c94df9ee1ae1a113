/*
 * Supplies the resource schema for asynchronous operation records by handing the AsyncOp interface
 * to BaseSchemaProvider, as a single injected instance.
 */
package com.priraro.async.spi;

import com.priraro.inject.NamedAlias;
import com.priraro.model.api.ResourceSchemaProvider;
import com.priraro.model.impl.BaseSchemaProvider;

import javax.inject.Singleton;

@Singleton
@NamedAlias({"asyncop",""})
public class AsyncOpSchemaProvider extends BaseSchemaProvider implements ResourceSchemaProvider {

  public AsyncOpSchemaProvider() {
    super(AsyncOp.class);
  }
}
