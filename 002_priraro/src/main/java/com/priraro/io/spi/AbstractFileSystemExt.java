package com.priraro.io.spi;

import com.priraro.config.spi.SystemConfiguration;
import com.priraro.io.impl.FileInfoSource;
import com.priraro.io.impl.URLHandler;

import java.io.File;
import java.util.List;

/**
 * An extension that adds nothing; subclasses override what they contribute.
 */
public abstract class AbstractFileSystemExt implements FileSystemExt {

  @Override
  public FileInfoSource buildSource(SystemConfiguration sysCfg, List<File> directories,
      String tag, List<FileInfoSource> providers) {
    return null;
  }

  @Override
  public List<URLHandler> buildUrlHandlers(SystemConfiguration sysCfg, List<File> directories,
      String tag, List<URLHandler> handlers) {
    return handlers;
  }
}
