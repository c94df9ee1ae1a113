package com.priraro.model.spi.publishers;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * A publisher that takes a context (e.g. a data write handler keyed by its class name).
 */
public interface ExtendedPublisher<T> extends Publisher<T> {

  void write(T object, OutputStream stream, String mediaType, Map<String, Object> context) throws IOException;
}
