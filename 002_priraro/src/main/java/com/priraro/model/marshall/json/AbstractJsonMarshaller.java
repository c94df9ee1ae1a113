package com.priraro.model.marshall.json;

import com.priraro.common.PlatformRuntimeException;
import com.priraro.model.api.common.EntityFactory;
import com.priraro.model.spi.marshallers.JsonEventReader;
import com.priraro.model.spi.marshallers.JsonEventWriter;
import com.priraro.model.spi.marshallers.common.AbstractMarshaller;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base of the JSON marshallers: gives them event readers and writers on Jackson.
 */
public abstract class AbstractJsonMarshaller<T> extends AbstractMarshaller<T> {

  protected JsonEventWriter getJsonEventWriter(OutputStream stream) {
    try {
      return new JacksonJsonEventWriter(stream);
    } catch (IOException e) {
      throw new PlatformRuntimeException(e);
    }
  }

  protected JsonEventReader getJsonEventReader(InputStream stream) {
    try {
      return new JacksonJsonEventReader(stream, EntityFactory.getEntityCreator());
    } catch (IOException e) {
      throw new PlatformRuntimeException(e);
    }
  }
}
