package com.priraro.i18n;

import com.priraro.inject.Contract;

/**
 * Contract of injectable message bundles: an interface extending it is injected with the proxy of
 * {@link PlatformLogMessages#get(Class)}, through {@link PlatformMessagesProvider}.
 */
@Contract
public interface PlatformMessages {
}
