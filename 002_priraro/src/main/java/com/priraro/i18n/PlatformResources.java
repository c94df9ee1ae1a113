package com.priraro.i18n;

/**
 * String resources: the {@link Resource} methods of a bundle interface return their formatted
 * text. The same proxy as the log messages serves them.
 */
public final class PlatformResources {

  private PlatformResources() {
  }

  public static <T> T get(Class<T> bundle) {
    return PlatformLogMessages.get(bundle);
  }
}
