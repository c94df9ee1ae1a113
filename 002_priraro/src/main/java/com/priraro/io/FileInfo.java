package com.priraro.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * A file or directory of the {@link FileSystem}.
 */
public interface FileInfo {

  /**
   * @param relativeName a path relative to this directory
   * @return the file, which may not exist
   */
  FileInfo getFile(String relativeName);

  boolean exists();

  InputStream openStream() throws IOException;

  String getName();

  /**
   * @return the size in bytes, 0 when the file does not exist
   */
  long getSize();

  /**
   * @return the physical file of the given kind; it may not exist yet
   */
  File getPhysicalFile(PhysicalFileType type);
}
