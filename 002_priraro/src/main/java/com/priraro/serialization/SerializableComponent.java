package com.priraro.serialization;

import com.priraro.attributes.api.Data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;

/**
 * A component seen as Data: its content is the Java serialization of the component.
 */
public class SerializableComponent implements Data {

  public static final String MIME_TYPE = "application/x-java-serialized-object";

  private Object component;

  public SerializableComponent(Object component) {
    this.component = component;
  }

  public Object getComponent() {
    return component;
  }

  @Override
  public InputStream getInputStream() throws IOException {
    return new ByteArrayInputStream(toBytes());
  }

  @Override
  public long getSize() {
    try {
      return toBytes().length;
    } catch (IOException e) {
      return -1;
    }
  }

  @Override
  public void dispose() {
    component = null;
  }

  @Override
  public String getMimeType() {
    return MIME_TYPE;
  }

  private byte[] toBytes() throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    out.writeObject(component);
    out.close();
    return bytes.toByteArray();
  }
}
