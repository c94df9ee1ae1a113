package com.priraro.model.impl;

import com.priraro.model.api.ResourceNode;
import com.priraro.model.api.ResourceNodeBuilder;

/**
 * Base of the generated node builders. A builder is a node itself, holding the values set so far.
 */
public abstract class BaseNodeBuilder<U extends ResourceNode, T extends ResourceNodeBuilder<U, T>>
    extends BaseNode implements ResourceNodeBuilder<U, T> {

  protected BaseNodeBuilder() {
  }
}
