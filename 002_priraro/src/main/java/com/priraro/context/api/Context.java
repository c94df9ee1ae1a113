package com.priraro.context.api;

import com.priraro.api.MagnetUri;

import java.util.Map;

/**
 * An execution context: an id, the user it runs for, and attributes of two kinds.
 */
public interface Context {

  /**
   * CONVERSATION attributes travel with the work (a context built on the current one starts with
   * a copy of them); TRANSIENT attributes stay in their own context.
   */
  public enum Type {
    TRANSIENT, CONVERSATION
  }

  String getId();

  /**
   * @return the user the context runs for, or null
   */
  MagnetUri getUserUri();

  /**
   * @return the value of the attribute, or null when it is not set
   */
  Object getFirstAttribute(Type type, String key);

  /**
   * @return a copy of the attributes of the given type, in the order they were set
   */
  Map<String, Object> getMap(Type type);

  void setAttribute(Type type, String key, Object value);

  void removeAttribute(Type type, String key);
}
