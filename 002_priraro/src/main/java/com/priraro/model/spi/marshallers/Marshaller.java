package com.priraro.model.spi.marshallers;

import com.priraro.inject.Contract;
import com.priraro.model.spi.publishers.Publisher;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads and writes objects of the types named by its {@code @SupportedTargets}, in the media types
 * named by its {@code @NamedAlias}.
 */
@Contract
public interface Marshaller<T> extends Publisher<T> {

  T read(Class<?> type, InputStream stream, String mediaType) throws IOException;
}
