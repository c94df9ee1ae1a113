package com.priraro.app.config;

import com.priraro.inject.Contract;

/**
 * Application configuration and platform version.
 */
@Contract
public interface AppConfigService {

  AppConfigBean getConfig();

  /**
   * @return the version of the platform
   */
  String getVersion();
}
