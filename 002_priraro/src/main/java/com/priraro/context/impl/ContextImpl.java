package com.priraro.context.impl;

import com.priraro.api.MagnetUri;
import com.priraro.context.api.Context;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A context whose attributes are kept per type; safe for use from several threads.
 */
public class ContextImpl implements Context {

  private final String id;

  private final MagnetUri userUri;

  private final Map<Type, Map<String, Object>> attributes =
      new EnumMap<Type, Map<String, Object>>(Type.class);

  public ContextImpl(String id, MagnetUri userUri) {
    this.id = id;
    this.userUri = userUri;
    for (Type type : Type.values()) {
      attributes.put(type, new LinkedHashMap<String, Object>());
    }
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public MagnetUri getUserUri() {
    return userUri;
  }

  @Override
  public synchronized Object getFirstAttribute(Type type, String key) {
    return attributes.get(type).get(key);
  }

  @Override
  public synchronized Map<String, Object> getMap(Type type) {
    return new LinkedHashMap<String, Object>(attributes.get(type));
  }

  @Override
  public synchronized void setAttribute(Type type, String key, Object value) {
    attributes.get(type).put(key, value);
  }

  @Override
  public synchronized void removeAttribute(Type type, String key) {
    attributes.get(type).remove(key);
  }

  @Override
  public String toString() {
    return "Context[" + id + ", user=" + userUri + "]";
  }
}
