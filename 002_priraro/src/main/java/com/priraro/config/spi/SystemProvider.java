package com.priraro.config.spi;

/**
 * Common type of the bootstrap providers kept by the Environment.
 */
public interface SystemProvider {
}
