/*
 * Serves a file's contents as Data, opening a new FileInputStream on each getInputStream call and
 * reading the size from the file's length at call time. The MIME type is text/plain unless a
 * non-null one is given.
 */
package com.priraro.model.impl.attributes;

import com.priraro.attributes.api.Data;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A Data implementation based on serving a specific file with a specific mime type
 * (default of 'text/plain')
 */
public class FileData implements Data {
  private static final String DEFAULT_MIME_TYPE = "text/plain";
  private File aFile;
  private String mimeType = DEFAULT_MIME_TYPE;

  public FileData(File fileForData, String mimeType) {
    this(fileForData);
    this.aFile = fileForData;
    // A null mimeType keeps the text/plain default instead of clearing it.
    if (null != mimeType) {
      this.mimeType = mimeType;
    }
  }

  public FileData(File fileForData) {
    this.aFile = fileForData;
  }

  public File getFile() {
    return this.aFile;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + ":" + getFile() + ":" + getMimeType();
  }

  @Override
  public InputStream getInputStream() throws IOException {
    return new FileInputStream(this.aFile);
  }

  @Override
  public long getSize() {
    return this.aFile.length();
  }

  @Override
  public void dispose() {
    // Only drops the file reference; the file on disk is left in place.
    aFile = null;
  }

  @Override
  public String getMimeType() {
    return mimeType;
  }
}
