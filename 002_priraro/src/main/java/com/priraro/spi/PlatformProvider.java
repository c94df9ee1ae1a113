package com.priraro.spi;

/**
 * A pluggable provider of the platform.
 */
public interface PlatformProvider {

    String getVersion();
}
