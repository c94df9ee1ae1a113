package com.priraro.model.api;

/**
 * Root of the self-typed entity builders.
 * @param <U> the entity built
 * @param <T> the builder itself
 */
public interface ResourceBuilder<U extends Resource, T extends ResourceBuilder<U, T>> {

  U build();
}
