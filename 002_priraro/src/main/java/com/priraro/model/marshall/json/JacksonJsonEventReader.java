package com.priraro.model.marshall.json;

import com.priraro.model.api.EntityCreator;
import com.priraro.model.spi.marshallers.MarshallingException;
import com.priraro.model.spi.marshallers.common.AbstractJsonEventReader;

import java.io.IOException;
import java.io.InputStream;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * JSON event reader over a Jackson parser, with one token of look-ahead.
 */
public class JacksonJsonEventReader extends AbstractJsonEventReader {
  private static final JsonFactory FACTORY = new JsonFactory();

  private final JsonParser parser;
  private JsonToken peeked;

  public JacksonJsonEventReader(InputStream stream, EntityCreator entityCreator) throws IOException {
    super(entityCreator);
    parser = FACTORY.createJsonParser(stream);
  }

  private JsonToken peek() throws MarshallingException {
    if (peeked == null) {
      try {
        peeked = parser.nextToken();
      } catch (IOException e) {
        throw new MarshallingException("Invalid JSON", e);
      }
    }
    return peeked;
  }

  private JsonToken next(JsonToken expected) throws MarshallingException {
    JsonToken token = peek();
    if (expected != null && token != expected) {
      throw new MarshallingException("Expected " + expected + " but found " + token);
    }
    peeked = null;
    return token;
  }

  @Override
  public int getTokenType() throws MarshallingException {
    JsonToken token = peek();
    if (token == null) {
      return 2;
    }
    switch (token) {
      case START_OBJECT: return 1;
      case END_OBJECT: return 2;
      case START_ARRAY: return 3;
      case END_ARRAY: return 4;
      case FIELD_NAME: return 5;
      case VALUE_NULL: return 6;
      default: return 0;
    }
  }

  @Override
  public String getAttributeName() throws MarshallingException {
    next(JsonToken.FIELD_NAME);
    try {
      return parser.getCurrentName();
    } catch (IOException e) {
      throw new MarshallingException("Invalid JSON", e);
    }
  }

  @Override
  public String getAttributeContent() throws MarshallingException {
    JsonToken token = next(null);
    if (token == JsonToken.VALUE_NULL) {
      return null;
    } else if (token == null || !token.isScalarValue()) {
      throw new MarshallingException("Expected a value but found " + token);
    }
    try {
      return parser.getText();
    } catch (IOException e) {
      throw new MarshallingException("Invalid JSON", e);
    }
  }

  @Override
  public String getAttributeContent(Class<?> type) throws MarshallingException {
    return getAttributeContent();
  }

  @Override
  public void consumeStart() throws MarshallingException {
    next(JsonToken.START_OBJECT);
  }

  @Override
  public void consumeEnd() throws MarshallingException {
    next(JsonToken.END_OBJECT);
  }

  @Override
  public void consumeStartArray() throws MarshallingException {
    next(JsonToken.START_ARRAY);
  }

  @Override
  public void consumeEndArray() throws MarshallingException {
    next(JsonToken.END_ARRAY);
  }

  @Override
  public void consumeNull() throws MarshallingException {
    next(JsonToken.VALUE_NULL);
  }

  @Override
  public boolean isDocumentFinished() throws MarshallingException {
    JsonToken token = peek();
    return token == null || token == JsonToken.END_OBJECT;
  }
}
