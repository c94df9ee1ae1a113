package com.priraro.langpack.common;

import com.priraro.i18n.PlatformLogMessages;
import com.priraro.i18n.PlatformResources;

/**
 * Shared access to the langpack messages; the bundle is created on first use.
 */
public class LogMessagesSingleton {

  private static class Lazy {
    private static final LogMessages LOG = PlatformLogMessages.get(LogMessages.class);
  }

  public static LogMessages get() {
    return Lazy.LOG;
  }

  /**
   * @return the bundle for its resource texts, such as the command help
   */
  public static LogMessages getResources() {
    return PlatformResources.get(LogMessages.class);
  }
}
