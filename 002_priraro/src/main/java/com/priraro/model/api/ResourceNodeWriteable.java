package com.priraro.model.api;

import com.priraro.attributes.api.AttributeContainerWriteable;

/**
 * A node whose attributes can be changed.
 */
public interface ResourceNodeWriteable extends ResourceNode {

  AttributeContainerWriteable getAttributeContainerWriteable();
}
