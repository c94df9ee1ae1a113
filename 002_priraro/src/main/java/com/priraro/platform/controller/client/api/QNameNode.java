package com.priraro.platform.controller.client.api;

import com.priraro.model.annotations.AttributeDefinition;
import com.priraro.model.annotations.EntityDefinition;
import com.priraro.model.api.ResourceNodeWriteable;

import javax.inject.Named;

/**
 * Representation of a qualified name.
 */
@EntityDefinition(collection = "QNameNodeCollection")
@Named(QNameNode.NAME)
public interface QNameNode extends ResourceNodeWriteable {
  /**
   * The name of the {@code QNameNode} resource in model.
   */
  public static final String NAME = "QNameNode";

  /**
   * Returns the local part of this {@code QName}.
   */
  @AttributeDefinition
  String getLocalPart();

  /**
   * Local part, namespace URI and prefix are stored as three separate string attributes.
   */
  void setLocalPart(String localPart);

  /**
   * Returns the Namespace URI of this {@code QName}.
   */
  @AttributeDefinition
  String getNamespaceURI();

  /**
   * This is stored as given; null is allowed, since the getters are not checked.
   */
  void setNamespaceURI(String namespaceURI);

  /**
   * Returns the prefix of this {@code QName}.
   */
  @AttributeDefinition
  String getPrefix();

  void setPrefix(String prefix);

}
