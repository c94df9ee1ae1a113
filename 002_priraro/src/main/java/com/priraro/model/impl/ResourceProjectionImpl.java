package com.priraro.model.impl;

import com.priraro.model.api.ResourceNode;
import com.priraro.model.api.projection.ResourceProjection;

import java.util.Set;

/**
 * The named attributes of a node, under the node's schema.
 */
public class ResourceProjectionImpl extends BaseNode implements ResourceProjection {

  public ResourceProjectionImpl(ResourceNode node, Set<String> attributeNames) {
    super(node, attributeNames);
  }
}
