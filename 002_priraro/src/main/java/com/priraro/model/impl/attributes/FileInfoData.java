/*
 * Adapts a FileInfo to the Data interface: streams come from its openStream and the size from its
 * getSize, each asked at call time. The MIME type defaults to text/plain.
 */
package com.priraro.model.impl.attributes;

import com.priraro.attributes.api.Data;
import com.priraro.io.FileInfo;

import java.io.IOException;
import java.io.InputStream;

/**
 * A Data implementation based on serving a specific file with a specific mime type
 * (default of 'text/plain')
 */
public class FileInfoData implements Data {
  private static final String DEFAULT_MIME_TYPE = "text/plain";
  private FileInfo aFile;
  private String mimeType = DEFAULT_MIME_TYPE;

  public FileInfoData(FileInfo fileForData, String mimeType) {
    this(fileForData);
    this.aFile = fileForData;
    // Unlike FileData, the given mimeType is stored as is, so passing null replaces the text/plain
    // default with null.
    this.mimeType = mimeType;
  }

  public FileInfoData(FileInfo fileForData) {
    this.aFile = fileForData;
  }


  @Override
  public String toString() {
    return getClass().getSimpleName() + ":" + this.aFile + ":" + getMimeType();
  }

  @Override
  public InputStream getInputStream() throws IOException {
    return this.aFile.openStream();
  }

  @Override
  public long getSize() {
    return this.aFile.getSize();
  }

  @Override
  public void dispose() {
    aFile = null;
  }

  @Override
  public String getMimeType() {
    return mimeType;
  }
}
