/*
 * Keeps the three QName parts as String attributes under the ATTR_ keys. Unlike the
 * DurationNodeImpl getters, these return null for a part that was never set instead of throwing.
 * Only the no-argument and ResourceNode constructors build the QNameNode schema.
 */
package com.priraro.platform.controller.client.api;

import com.priraro.model.api.ResourceNode;
import com.priraro.model.impl.BaseNode;

import java.util.Collection;

/**
 * Implementation of {@link QNameNode}.
 */
public class QNameNodeImpl extends BaseNode
    implements QNameNode {

  public static final String ATTR_LOCALPART = "localPart";
  public static final String ATTR_NAMESPACEURI = "namespaceURI";
  public static final String ATTR_PREFIX = "prefix";

  public QNameNodeImpl() {
    buildSchema(QNameNode.class);
  }

  public QNameNodeImpl(ResourceNode node) {
    super(node);
    buildSchema(QNameNode.class);
  }

  public QNameNodeImpl(QNameNode node, Collection collection) {
    super(node, collection);
  }

  /**
   * The cast holds because the setters only ever store String values under these keys.
   */
  public String getLocalPart() {
    return (String) get(ATTR_LOCALPART);
  }

  public void setLocalPart(String value) {
    _put(ATTR_LOCALPART, value);
  }

  public String getNamespaceURI() {
    return (String) get(ATTR_NAMESPACEURI);
  }

  public void setNamespaceURI(String value) {
    _put(ATTR_NAMESPACEURI, value);
  }

  public String getPrefix() {
    return (String) get(ATTR_PREFIX);
  }

  public void setPrefix(String value) {
    _put(ATTR_PREFIX, value);
  }


}
