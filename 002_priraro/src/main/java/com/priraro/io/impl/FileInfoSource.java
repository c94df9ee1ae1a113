package com.priraro.io.impl;

import com.priraro.io.Url;

import java.io.File;
import java.util.Enumeration;

/**
 * A source of files for one layer of the file system.
 */
public abstract class FileInfoSource {

  /**
   * @return the resources found under the path
   */
  public abstract Enumeration<Url> getUrls(String path);

  /**
   * @return the physical file of the path in this source
   */
  public abstract File getPhysicalFile(String path);
}
