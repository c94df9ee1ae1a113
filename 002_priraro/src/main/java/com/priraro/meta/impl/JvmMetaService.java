package com.priraro.meta.impl;

import com.priraro.app.config.AppConfigBean;
import com.priraro.inject.ServiceRank;
import com.priraro.meta.AppMetaService;
import com.priraro.meta.ClientMetaService;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The application and client description on a plain JVM: the application is the configured one
 * ("AppConfig"), the VM and OS come from the system properties. Ranked below the Android services.
 */
@Singleton
@ServiceRank(-1)
public class JvmMetaService implements AppMetaService, ClientMetaService {
  private final AppConfigBean config;

  @Inject
  public JvmMetaService(AppConfigBean config) {
    this.config = config;
  }

  @Override
  public String getAppId() {
    return config.getApplicationName();
  }

  @Override
  public String getImplementationTitle() {
    return config.getApplicationName();
  }

  @Override
  public String getImplementationVersion() {
    return config.getApplicationVersion();
  }

  @Override
  public String getVmName() {
    return System.getProperty("java.vm.name");
  }

  @Override
  public String getVmVersion() {
    return System.getProperty("java.vm.version");
  }

  @Override
  public String getVmInfo() {
    return System.getProperty("java.vm.info");
  }

  @Override
  public String getOsName() {
    return System.getProperty("os.name").replace(' ', '_');
  }

  @Override
  public String getOsVersion() {
    return System.getProperty("os.version");
  }

  @Override
  public String getOsInfo() {
    return System.getProperty("os.arch");
  }

  @Override
  public int getAvailableProcessors() {
    return Runtime.getRuntime().availableProcessors();
  }
}
