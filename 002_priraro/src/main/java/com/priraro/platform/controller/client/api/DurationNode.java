package com.priraro.platform.controller.client.api;

import com.priraro.model.annotations.AttributeDefinition;
import com.priraro.model.annotations.EntityDefinition;
import com.priraro.model.api.ResourceNodeWriteable;

import javax.inject.Named;

/**
 * Representation of a duration.
 */
@EntityDefinition(collection = "DurationNodeCollection")
@Named(DurationNode.NAME)
public interface DurationNode extends ResourceNodeWriteable {
  /**
   * The name of the {@code DurationNode} resource in model.
   */
  public static final String NAME = "DurationNode";

  /**
   * Indicates whether the duration is positive or not.
   */
  @AttributeDefinition
  boolean isPositive();

  /**
   * Each setter stores its value as an attribute. The matching getter in DurationNodeImpl throws
   * until that value has been set.
   */
  void setPositive(boolean positive);

  /**
   * Indicates the Duration of years.
   */
  @AttributeDefinition
  int getYears();

  /**
   * Values are plain ints, with no range check at this level.
   */
  void setYears(int years);

  /**
   * Indicates the Duration of months.
   */
  @AttributeDefinition
  int getMonths();

  void setMonths(int months);

  /**
   * Indicates the Duration of days.
   */
  @AttributeDefinition
  int getDays();

  void setDays(int days);

  /**
   * Indicates the Duration of hours.
   */
  @AttributeDefinition
  int getHours();

  void setHours(int hours);

  /**
   * Indicates the Duration of minutes.
   */
  @AttributeDefinition
  int getMinutes();

  void setMinutes(int minutes);

  /**
   * Indicates the Duration of seconds.
   */
  @AttributeDefinition
  int getSeconds();

  void setSeconds(int seconds);
}
