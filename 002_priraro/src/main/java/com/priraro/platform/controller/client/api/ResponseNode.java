package com.priraro.platform.controller.client.api;

import com.priraro.model.annotations.AttributeDefinition;
import com.priraro.model.annotations.EntityDefinition;
import com.priraro.model.api.ResourceNodeWriteable;

import javax.inject.Named;

/**
 * Representation of a response.
 */
@EntityDefinition(collection = "ResponseNodeCollection")
@Named(ResponseNode.NAME)
public interface ResponseNode extends ResourceNodeWriteable {
  /**
   * The name of the {@code ResponseNode} resource in model.
   */
  public static final String NAME = "ResponseNode";

  /**
   * Attribute to capture the "type" of the response.
   */
  @AttributeDefinition
  String getType();

  /**
   * The type is stored as a string attribute and may be left unset.
   */
  void setType(String type);
}
