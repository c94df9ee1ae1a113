package com.priraro.model.spi.marshallers.common;

import com.priraro.inject.NamedAlias;
import com.priraro.model.spi.marshallers.Marshaller;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Base of the marshallers.
 */
public abstract class AbstractMarshaller<T> implements Marshaller<T> {

  /** The media types named by the class's {@code @NamedAlias}. */
  @Override
  public Set<String> getSupportedMediaTypes() {
    NamedAlias aliases = getClass().getAnnotation(NamedAlias.class);
    return aliases == null ? Collections.<String>emptySet()
        : Collections.unmodifiableSet(new HashSet<>(Arrays.asList(aliases.value())));
  }

  public String getVersion() {
    return "2.2.1";
  }
}
