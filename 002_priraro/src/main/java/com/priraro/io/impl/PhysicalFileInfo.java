package com.priraro.io.impl;

import com.priraro.io.FileInfo;
import com.priraro.io.PhysicalFileType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A {@link FileInfo} over a file of the local file system, which is also its override location.
 */
public class PhysicalFileInfo implements FileInfo {

  private final File file;

  public PhysicalFileInfo(File file) {
    this.file = file;
  }

  @Override
  public FileInfo getFile(String relativeName) {
    return new PhysicalFileInfo(new File(file, relativeName));
  }

  @Override
  public boolean exists() {
    return file.exists();
  }

  @Override
  public InputStream openStream() throws IOException {
    return new FileInputStream(file);
  }

  @Override
  public String getName() {
    return file.getName();
  }

  @Override
  public long getSize() {
    return file.length();
  }

  @Override
  public File getPhysicalFile(PhysicalFileType type) {
    return file;
  }

  @Override
  public String toString() {
    return file.getPath();
  }
}
