package com.priraro.model.api.projection;

import com.priraro.model.api.ResourceNode;

/**
 * A node that carries only some attributes of an entity.
 */
public interface ResourceProjection extends ResourceNode {
}
