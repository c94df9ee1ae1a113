package com.priraro.model.impl;

import com.priraro.model.api.ResourceNode;
import com.priraro.model.api.ResourceNodeBuilder;
import com.priraro.model.api.common.EntityFactory;

/**
 * Base of the generated node builders. A builder is a node itself; build() gives an instance of
 * the node class with the values set so far.
 */
public abstract class BaseNodeBuilder<U extends ResourceNode, T extends ResourceNodeBuilder<U, T>>
    extends BaseNode implements ResourceNodeBuilder<U, T> {

  protected BaseNodeBuilder() {
  }

  @Override
  @SuppressWarnings("unchecked")
  public U build() {
    Class<? extends ResourceNode> iface =
        (Class<? extends ResourceNode>) EntityFactory.classForName(getAttributeContainer().getAttributeSchema().getEntityClass());
    return (U) EntityFactory.getEntityCreator().createNodeFromNode(iface, this);
  }
}
