package com.priraro.config.spi;

import java.io.File;

/**
 * Directory layout of the runtime.
 */
public interface SystemConfiguration extends SystemProvider {

    File getDataDirectory();

    File getConfigurationDirectory();

    File getBinDirectory();

    File getTempDirectory();

    File getMetaDirectory();

    File getPublicDirectory();
}
