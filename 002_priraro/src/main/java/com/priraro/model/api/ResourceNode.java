package com.priraro.model.api;

import com.priraro.attributes.api.AttributeContainer;

/**
 * A typed node of attributes, without identity.
 */
public interface ResourceNode {

  AttributeContainer getAttributeContainer();
}
