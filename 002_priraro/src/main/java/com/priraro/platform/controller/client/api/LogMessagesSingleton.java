package com.priraro.platform.controller.client.api;

import com.priraro.i18n.PlatformResources;

/**
 * Gives the texts of this package's {@link LogMessages} bundle, looked up on first use.
 */
public final class LogMessagesSingleton {

  private LogMessagesSingleton() {
  }

  private static class LAZY {
    static final LogMessages RESOURCES = PlatformResources.get(LogMessages.class);
  }

  public static LogMessages getResources() {
    return LAZY.RESOURCES;
  }
}
