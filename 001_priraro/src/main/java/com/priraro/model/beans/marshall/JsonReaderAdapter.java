package com.priraro.model.beans.marshall;

import com.priraro.attributes.api.Data;
import com.priraro.base64.Base64;
import com.priraro.model.impl.attributes.ByteArrayData;

import java.io.IOException;
import java.io.InputStream;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * JSON tokens for {@link JsonBeanReader}, with one token of look-ahead. Token codes: 0 value,
 * 1 start of object, 2 end of object, 3 start of array, 4 end of array, 5 attribute name, 6 null.
 */
public class JsonReaderAdapter {
  private static final JsonFactory FACTORY = new JsonFactory();

  private final JsonParser parser;
  private JsonToken peeked;

  public JsonReaderAdapter(InputStream stream) throws IOException {
    parser = FACTORY.createJsonParser(stream);
  }

  private JsonToken peek() throws MarshallingException {
    if (peeked == null) {
      try {
        peeked = parser.nextToken();
      } catch (IOException e) {
        throw new MarshallingException(e);
      }
    }
    return peeked;
  }

  private void next(JsonToken expected) throws MarshallingException {
    if (peek() != expected) {
      throw new MarshallingException("Expected " + expected + " but found " + peeked);
    }
    peeked = null;
  }

  /** The code of the next token, without consuming it. */
  public int getTokenType() throws MarshallingException {
    JsonToken token = peek();
    if (token == null) {
      throw new MarshallingException("Unexpected end of input");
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

  public void consumeStart() throws MarshallingException {
    next(JsonToken.START_OBJECT);
  }

  public void consumeEnd() throws MarshallingException {
    next(JsonToken.END_OBJECT);
  }

  public void consumeStartArray() throws MarshallingException {
    next(JsonToken.START_ARRAY);
  }

  public void consumeEndArray() throws MarshallingException {
    next(JsonToken.END_ARRAY);
  }

  public void consumeNull() throws MarshallingException {
    next(JsonToken.VALUE_NULL);
  }

  public String getAttributeName() throws MarshallingException {
    next(JsonToken.FIELD_NAME);
    try {
      return parser.getCurrentName();
    } catch (IOException e) {
      throw new MarshallingException(e);
    }
  }

  /** Consumes a value and returns its text (null for a JSON null). */
  public String getAttributeContent() throws MarshallingException {
    JsonToken token = peek();
    if (token == null || !token.isScalarValue()) {
      throw new MarshallingException("Expected a value but found " + token);
    }
    peeked = null;
    try {
      return token == JsonToken.VALUE_NULL ? null : parser.getText();
    } catch (IOException e) {
      throw new MarshallingException(e);
    }
  }

  /** Same as {@link #getAttributeContent()}; the class is that of the property read. */
  public String getAttributeContent(Class<?> type) throws MarshallingException {
    return getAttributeContent();
  }

  /** Reads an inline payload: an object with "mediaType" and base64 "content". */
  public Data parseInlineData(Base64 base64) throws MarshallingException, IOException {
    String mediaType = null;
    byte[] content = null;
    consumeStart();
    while (getTokenType() != 2) {
      String name = getAttributeName();
      String value = getAttributeContent();
      if ("mediaType".equals(name)) {
        mediaType = value;
      } else if ("content".equals(name)) {
        content = value == null ? null : base64.decode(value);
      }
    }
    consumeEnd();
    if (content == null) {
      throw new MarshallingException("Inline data without content");
    }
    return new ByteArrayData(content, mediaType);
  }
}
