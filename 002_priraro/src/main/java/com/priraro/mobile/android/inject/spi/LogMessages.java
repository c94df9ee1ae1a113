package com.priraro.mobile.android.inject.spi;

/**
 * Catalog of logging masks for the framework project.
 */
public interface LogMessages {

  // Intentionally blank.
}
