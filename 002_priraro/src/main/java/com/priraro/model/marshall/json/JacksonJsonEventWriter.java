package com.priraro.model.marshall.json;

import com.priraro.model.spi.marshallers.MarshallingException;
import com.priraro.model.spi.marshallers.common.AbstractJsonEventWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;

import org.codehaus.jackson.JsonEncoding;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;

/**
 * JSON event writer over a Jackson generator (UTF-8). The caller's stream is flushed, not closed.
 */
public class JacksonJsonEventWriter extends AbstractJsonEventWriter {
  private static final JsonFactory FACTORY = new JsonFactory();

  private final JsonGenerator gen;

  public JacksonJsonEventWriter(OutputStream stream) throws IOException {
    gen = FACTORY.createJsonGenerator(stream, JsonEncoding.UTF8);
    gen.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
  }

  private interface Write {
    void run() throws IOException;
  }

  private void write(Write w) throws MarshallingException {
    try {
      w.run();
    } catch (IOException e) {
      throw new MarshallingException("Unable to write JSON", e);
    }
  }

  @Override
  public void startDocument() throws MarshallingException {
    write(gen::writeStartObject);
  }

  @Override
  public void finishDocument() throws MarshallingException {
    write(() -> {
      gen.writeEndObject();
      gen.flush();
    });
  }

  @Override
  public void startObject() throws MarshallingException {
    write(gen::writeStartObject);
  }

  @Override
  public void startNamedObject(String name) throws MarshallingException {
    write(() -> gen.writeObjectFieldStart(name));
  }

  @Override
  public void endObject() throws MarshallingException {
    write(gen::writeEndObject);
  }

  @Override
  public void startArray(String name) throws MarshallingException {
    write(() -> {
      if (name == null) {
        gen.writeStartArray();
      } else {
        gen.writeArrayFieldStart(name);
      }
    });
  }

  @Override
  public void endArray() throws MarshallingException {
    write(gen::writeEndArray);
  }

  @Override
  public void writeNullValue() throws MarshallingException {
    write(gen::writeNull);
  }

  @Override
  protected void writeFieldName(String fieldName) throws MarshallingException {
    write(() -> gen.writeFieldName(fieldName));
  }

  @Override
  protected void writeValue(boolean value) throws MarshallingException {
    write(() -> gen.writeBoolean(value));
  }

  @Override
  protected void writeValue(double value) throws MarshallingException {
    write(() -> gen.writeNumber(value));
  }

  @Override
  protected void writeValue(long value) throws MarshallingException {
    write(() -> gen.writeNumber(value));
  }

  @Override
  protected void writeValue(float value) throws MarshallingException {
    write(() -> gen.writeNumber(value));
  }

  @Override
  protected void writeValue(BigDecimal value) throws MarshallingException {
    write(() -> gen.writeNumber(value));
  }

  @Override
  protected void writeValue(Number value) throws MarshallingException {
    write(() -> gen.writeNumber(value.toString()));
  }

  @Override
  protected void writeValue(String value) throws MarshallingException {
    write(() -> gen.writeString(value));
  }

  @Override
  protected void writeValue(byte[] value) throws MarshallingException {
    write(() -> gen.writeBinary(value));
  }
}
