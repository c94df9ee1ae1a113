package com.priraro.context.api;

import com.priraro.api.MagnetUri;

/**
 * Builds contexts. Each {@link #build()} returns a new context from the values set so far.
 */
public interface ContextBuilder {

  ContextBuilder id(String id);

  ContextBuilder user(MagnetUri userUri);

  /**
   * The parent gives its conversation attributes, and its user when none is set.
   */
  ContextBuilder parent(Context parent);

  ContextBuilder attribute(Context.Type type, String key, Object value);

  Context build();
}
