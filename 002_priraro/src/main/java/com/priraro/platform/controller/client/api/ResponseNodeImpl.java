/*
 * Holds the response type as a single String attribute under ATTR_TYPE; getType returns null while
 * it is unset. Only the no-argument and ResourceNode constructors build the ResponseNode schema.
 */
package com.priraro.platform.controller.client.api;

import com.priraro.model.api.ResourceNode;
import com.priraro.model.impl.BaseNode;

import java.util.Collection;

/**
 * Implementation of {@link ResponseNode}.
 */
public class ResponseNodeImpl extends BaseNode
    implements ResponseNode {

  public static final String ATTR_TYPE = "type";

  public ResponseNodeImpl() {
    buildSchema(ResponseNode.class);
  }

  public ResponseNodeImpl(ResourceNode node) {
    super(node);
    buildSchema(ResponseNode.class);
  }

  public ResponseNodeImpl(ResponseNode node, Collection collection) {
    super(node, collection);
  }

  public String getType() {
    return (String) get(ATTR_TYPE);
  }

  public void setType(String value) {
    _put(ATTR_TYPE, value);
  }


}
