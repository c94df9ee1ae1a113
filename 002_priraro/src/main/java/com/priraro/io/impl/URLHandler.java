package com.priraro.io.impl;

/**
 * Handler of URLs of a given scheme, contributed by a {@link com.priraro.io.spi.FileSystemExt}.
 */
public interface URLHandler {
}
