package com.priraro.model.spi.marshallers;

import com.priraro.model.spi.publishers.ExtendedPublisher;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * A marshaller that takes a context (e.g. a data read handler keyed by its class name).
 */
public interface ExtendedMarshaller<T> extends Marshaller<T>, ExtendedPublisher<T> {

  T read(Class<?> type, InputStream stream, String mediaType, Map<String, Object> context) throws IOException;
}
