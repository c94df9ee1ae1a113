package com.priraro.app.config;

import com.priraro.config.api.ConfigBean;
import com.priraro.inject.DefaultValue;

import javax.inject.Named;

/**
 * Identity of the application and of its "system" user.
 */
@ConfigBean
@Named("AppConfig")
public interface AppConfigBean {

  @DefaultValue("system")
  String getSystemUsername();

  @DefaultValue("system@localhost")
  String getSystemEmailAddress();

  @DefaultValue("en_US")
  String getLocale();

  @DefaultValue("priraro")
  String getApplicationName();

  @DefaultValue("1.0")
  String getApplicationVersion();
}
