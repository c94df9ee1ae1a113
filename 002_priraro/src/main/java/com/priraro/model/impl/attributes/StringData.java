/*
 * Keeps text or raw bytes in memory as a byte array and serves them as Data with MIME type
 * text/plain; strings are encoded with the platform default charset, and toString decodes with it.
 */
package com.priraro.model.impl.attributes;

import com.priraro.attributes.api.Data;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * A Data implementation that wraps a String as the backing data. Only for use
 * with data that fits into Strings.
 */
public class StringData implements Data {
  private static final String DEFAULT_MIME_TYPE = "text/plain";
  private byte[] wrappedBytes;
  private String mimeType = DEFAULT_MIME_TYPE;

  public StringData(String wrappedString){
    this.wrappedBytes = wrappedString.getBytes();
  }

  public StringData(byte[] arr){
    // Stores the given array without copying, so later changes by the caller show through.
    this.wrappedBytes = arr;
  }

  public StringData(CharSequence wrappedString){
    this.wrappedBytes = wrappedString.toString().getBytes();
  }

  @Override
  public String toString(){
    return new String(this.wrappedBytes);
  }

  @Override
  public InputStream getInputStream() {
    return new ByteArrayInputStream(this.wrappedBytes);
  }

  @Override
  public long getSize() {
    return this.wrappedBytes.length;
  }

  @Override
  public void dispose() {
    this.wrappedBytes = null;
  }

  @Override
  public String getMimeType() {
    return mimeType;
  }
}
