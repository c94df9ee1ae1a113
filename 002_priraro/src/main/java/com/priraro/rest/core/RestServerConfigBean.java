package com.priraro.rest.core;

import com.priraro.config.api.EnableableConfiguration;
import com.priraro.inject.DefaultValue;

/**
 * A configuration bean that holds information about the configuration for the
 * REST server.
 */
public interface RestServerConfigBean extends EnableableConfiguration {
  /**
   * @return the REST path segment, "rest" by default
   */
  @DefaultValue("rest")
  public String getPath();

}
