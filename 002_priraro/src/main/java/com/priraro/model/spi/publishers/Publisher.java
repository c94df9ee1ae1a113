package com.priraro.model.spi.publishers;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Set;

/**
 * Writes objects of a type in the media types it supports.
 */
public interface Publisher<T> {

  Set<String> getSupportedMediaTypes();

  void write(T object, OutputStream stream, String mediaType) throws IOException;
}
