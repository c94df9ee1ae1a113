package com.priraro.io.impl;

import com.priraro.config.common.Environment;
import com.priraro.config.spi.SystemConfiguration;
import com.priraro.io.FileInfo;
import com.priraro.io.FileSystem;

import javax.inject.Singleton;

/**
 * The directories of the {@link SystemConfiguration} set in the {@link Environment}.
 */
@Singleton
public class DefaultFileSystem implements FileSystem {

  @Override
  public FileInfo getConfigDirectory() {
    return new PhysicalFileInfo(getSystemConfiguration().getConfigurationDirectory());
  }

  @Override
  public FileInfo getDataDirectory() {
    return new PhysicalFileInfo(getSystemConfiguration().getDataDirectory());
  }

  protected SystemConfiguration getSystemConfiguration() {
    return Environment.getInstance().getSystemProvider(SystemConfiguration.class, true);
  }
}
