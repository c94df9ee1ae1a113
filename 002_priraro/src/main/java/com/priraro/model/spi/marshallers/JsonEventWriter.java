package com.priraro.model.spi.marshallers;

import com.priraro.attributes.api.AttributeContainer;
import com.priraro.attributes.api.AttributeSchema;
import com.priraro.model.api.Resource;
import com.priraro.model.spi.marshallers.common.DataWriteHandler;

import java.util.Collection;

/**
 * Writes JSON as a sequence of events.
 */
public interface JsonEventWriter {

  void setDataHandler(DataWriteHandler dataHandler);

  /** Opens the root object. */
  void startDocument() throws MarshallingException;

  /** Closes the root object and flushes. */
  void finishDocument() throws MarshallingException;

  void startObject() throws MarshallingException;

  void startNamedObject(String name) throws MarshallingException;

  void endObject() throws MarshallingException;

  void startArray(String name) throws MarshallingException;

  void endArray() throws MarshallingException;

  void writeNullValue() throws MarshallingException;

  void writeField(String name, Object value) throws MarshallingException;

  void writeArray(String name, Collection<? extends Object> values) throws MarshallingException;

  void writeAttributes(AttributeContainer container, AttributeSchema schema) throws MarshallingException;

  /** Writes the fields of an entity into an object the caller opened. */
  void writeEntity(Resource entity) throws MarshallingException;
}
