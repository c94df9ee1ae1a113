/*
 * Stores each duration component in the BaseNode attribute map under one of the ATTR_ keys.
 * Setters box the primitive and store it with _put. Getters cast and unbox the stored value, and
 * throw IllegalStateException when nothing is stored, since a primitive cannot stand for a missing
 * value. The no-argument and ResourceNode constructors build the schema from DurationNode; the
 * (node, collection) constructor does not call buildSchema.
 */
package com.priraro.platform.controller.client.api;

import com.priraro.model.api.ResourceNode;
import com.priraro.model.impl.BaseNode;

import java.util.Collection;

/**
 * Implementation of {@link DurationNode}.
 */
public class DurationNodeImpl extends BaseNode
    implements DurationNode {

  /**
   * Keys in the node's attribute map; each getter and setter pair reads and writes only its own
   * key.
   */
  public static final String ATTR_POSITIVE = "positive";
  public static final String ATTR_YEARS = "years";
  public static final String ATTR_MONTHS = "months";
  public static final String ATTR_DAYS = "days";
  public static final String ATTR_HOURS = "hours";
  public static final String ATTR_MINUTES = "minutes";
  public static final String ATTR_SECONDS = "seconds";

  public DurationNodeImpl() {
    buildSchema(DurationNode.class);
  }

  /**
   * Copies from an existing node through BaseNode, then builds the DurationNode schema for it.
   */
  public DurationNodeImpl(ResourceNode node) {
    super(node);
    buildSchema(DurationNode.class);
  }

  public DurationNodeImpl(DurationNode node, Collection collection) {
    super(node, collection);
  }

  /**
   * Throws when no value is stored, so on a fresh node isPositive() fails until setPositive has
   * been called.
   */
  public boolean isPositive() {
    Boolean value = (Boolean) get(ATTR_POSITIVE);
    if (value == null) {
      throw new IllegalStateException();
    }
    return value;
  }

  public void setPositive(boolean value) {
    _put(ATTR_POSITIVE, value);
  }

  /**
   * The cast holds for values stored by setYears, since an int is autoboxed to Integer; the same
   * pattern repeats for the other components.
   */
  public int getYears() {
    Integer value = (Integer) get(ATTR_YEARS);
    if (value == null) {
      throw new IllegalStateException();
    }
    return value;
  }

  public void setYears(int value) {
    _put(ATTR_YEARS, value);
  }

  public int getMonths() {
    Integer value = (Integer) get(ATTR_MONTHS);
    if (value == null) {
      throw new IllegalStateException();
    }
    return value;
  }

  public void setMonths(int value) {
    _put(ATTR_MONTHS, value);
  }

  public int getDays() {
    Integer value = (Integer) get(ATTR_DAYS);
    if (value == null) {
      throw new IllegalStateException();
    }
    return value;
  }

  public void setDays(int value) {
    _put(ATTR_DAYS, value);
  }

  public int getHours() {
    Integer value = (Integer) get(ATTR_HOURS);
    if (value == null) {
      throw new IllegalStateException();
    }
    return value;
  }

  public void setHours(int value) {
    _put(ATTR_HOURS, value);
  }

  public int getMinutes() {
    Integer value = (Integer) get(ATTR_MINUTES);
    if (value == null) {
      throw new IllegalStateException();
    }
    return value;
  }

  public void setMinutes(int value) {
    _put(ATTR_MINUTES, value);
  }

  public int getSeconds() {
    Integer value = (Integer) get(ATTR_SECONDS);
    if (value == null) {
      throw new IllegalStateException();
    }
    return value;
  }

  public void setSeconds(int value) {
    _put(ATTR_SECONDS, value);
  }


}
