package com.priraro.app.config.impl;

import com.priraro.app.config.AppConfigBean;
import com.priraro.app.config.AppConfigService;
import com.priraro.inject.ServiceRank;

import javax.inject.Inject;

/**
 * Serves the configuration it is given; on a plain JVM the "AppConfig" configuration, ranked below
 * the Android service.
 */
@ServiceRank(-1)
public class DefaultAppConfigService implements AppConfigService {

  /** Platform version, the one the platform providers report. */
  public static final String VERSION = "2.2.1";

  private final AppConfigBean config;

  @Inject
  public DefaultAppConfigService(AppConfigBean config) {
    this.config = config;
  }

  @Override
  public AppConfigBean getConfig() {
    return config;
  }

  @Override
  public String getVersion() {
    return VERSION;
  }

  /**
   * The defaults of {@link AppConfigBean}, usable without the config system.
   */
  public static class DefaultConfigBean implements AppConfigBean {

    @Override
    public String getSystemUsername() {
      return "system";
    }

    @Override
    public String getSystemEmailAddress() {
      return "system@localhost";
    }

    @Override
    public String getLocale() {
      return "en_US";
    }

    @Override
    public String getApplicationName() {
      return "priraro";
    }

    @Override
    public String getApplicationVersion() {
      return "1.0";
    }
  }
}
