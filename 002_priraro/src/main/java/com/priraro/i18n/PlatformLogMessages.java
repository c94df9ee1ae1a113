package com.priraro.i18n;

import java.lang.reflect.Proxy;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Implements log-message bundle interfaces. Works without the kernel, so bundles can be fetched
 * into static fields.
 */
public final class PlatformLogMessages {

  /** One proxy per bundle interface, shared by all callers. */
  private static final ConcurrentMap<Class<?>, Object> BUNDLES =
      new ConcurrentHashMap<Class<?>, Object>();

  private PlatformLogMessages() {
  }

  /**
   * @param bundle the bundle interface
   * @return the proxy that logs (void methods), formats (String methods) or builds (Throwable
   * methods) each message of the bundle
   */
  public static <T> T get(Class<T> bundle) {
    Object proxy = BUNDLES.get(bundle);
    if (null == proxy) {
      proxy = Proxy.newProxyInstance(bundle.getClassLoader(), new Class<?>[] { bundle },
          new MessageInvoker(bundle));
      Object prev = BUNDLES.putIfAbsent(bundle, proxy);
      if (null != prev) {
        proxy = prev;
      }
    }
    return bundle.cast(proxy);
  }
}
