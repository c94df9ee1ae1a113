/*
 * Holds binary data entirely in memory as a byte array, filled either by copying an array or by
 * draining an input stream, and serves it back through a new ByteArrayInputStream on each call.
 * The MIME type stays application/octet-stream unless a constructor supplies one.
 */
package com.priraro.model.impl.attributes;

import com.priraro.attributes.api.Data;
import com.priraro.common.PlatformRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * A Data implementation that pulls all data into memory as a byte array. For use only
 * with smaller data sets.
 * <p/>
 * Returns 'application/octet-stream' as the MimeType by default.
 */
public class ByteArrayData implements Data, Cloneable {
  private static final String DEFAULT_BINARY_MIME_TYPE = "application/octet-stream";
  byte[] bytes;

  private String mimeType = DEFAULT_BINARY_MIME_TYPE;

  public ByteArrayData(byte[] toCopy) throws IOException {
    // Copies the array so later changes by the caller do not reach this object; a null array
    // throws NullPointerException.
    this.bytes = Arrays.copyOf(toCopy, toCopy.length);
  }

  public ByteArrayData(byte[] toCopy, String mimeType) throws IOException {
    this(toCopy);
    this.mimeType = mimeType;
  }

  public ByteArrayData(InputStream toCopy, String mimeType) throws IOException {
    this(toCopy);
    this.mimeType = mimeType;
  }

  /**
   * Reads in 4096-byte chunks until read reports end of stream; the stream is not closed here, so
   * the caller still owns it.
   */
  public ByteArrayData(InputStream toCopy) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    int bytesRead;
    byte[] buffer = new byte[4096];
    while ((bytesRead = toCopy.read(buffer)) > 0) {
      baos.write(buffer, 0, bytesRead);
    }
    this.bytes = baos.toByteArray();
    baos.close();
  }

  @Override
  public InputStream getInputStream() throws IOException {
    return new ByteArrayInputStream(bytes);
  }

  @Override
  public long getSize() {
    return bytes.length;
  }

  @Override
  public void dispose() {
    // Drops the array; toString checks for this and then returns null.
    bytes = null;
  }

  @Override
  public String getMimeType() {
    return mimeType;
  }

  @Override
  public String toString() {
    return null == this.bytes ? null : new String(bytes);
  }

  /**
   * Shallow copy: the clone shares the same bytes array and MIME type as this object.
   */
  @Override
  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      // impossible
      throw new PlatformRuntimeException(e);
    }
  }
}
