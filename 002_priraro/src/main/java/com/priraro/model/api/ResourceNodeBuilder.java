package com.priraro.model.api;

/**
 * Root of the self-typed node builders.
 * @param <U> the node built
 * @param <T> the builder itself
 */
public interface ResourceNodeBuilder<U extends ResourceNode, T extends ResourceNodeBuilder<U, T>> {
}
