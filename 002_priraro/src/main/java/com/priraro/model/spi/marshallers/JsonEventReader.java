package com.priraro.model.spi.marshallers;

import com.priraro.attributes.api.AttributeContainerWriteable;
import com.priraro.attributes.api.AttributeType;
import com.priraro.model.api.ResourceNodeWriteable;
import com.priraro.model.spi.marshallers.common.DataReadHandler;

import java.util.List;

/**
 * Reads JSON as a sequence of events. Token codes of {@link #getTokenType()}: 0 value, 1 start of
 * object, 2 end of object, 3 start of array, 4 end of array, 5 attribute name, 6 null.
 */
public interface JsonEventReader {

  void setDataHandler(DataReadHandler dataReadHandler);

  /** The code of the next token, without consuming it. */
  int getTokenType() throws MarshallingException;

  /** Consumes an attribute name and returns it. */
  String getAttributeName() throws MarshallingException;

  /** Consumes a value (or null) and returns its text. */
  String getAttributeContent() throws MarshallingException;

  /** Consumes a value (or null) and returns its text; the class tells how to read it. */
  String getAttributeContent(Class<?> type) throws MarshallingException;

  void consumeStart() throws MarshallingException;

  void consumeEnd() throws MarshallingException;

  void consumeStartArray() throws MarshallingException;

  void consumeEndArray() throws MarshallingException;

  void consumeNull() throws MarshallingException;

  /** Whether the current object (or the input) has ended. */
  boolean isDocumentFinished() throws MarshallingException;

  ResourceNodeWriteable parseEntity(Class<?> toRead) throws MarshallingException;

  ResourceNodeWriteable parseNode() throws MarshallingException;

  List<?> parseAttributeList(AttributeType<?> listAttrType) throws MarshallingException;

  List<?> parseAttributeList(AttributeContainerWriteable attrContainer, String attributeName,
      AttributeType<?> listAttrType) throws MarshallingException;
}
