package com.priraro.io.spi;

import com.priraro.config.spi.SystemConfiguration;
import com.priraro.config.spi.SystemProvider;
import com.priraro.io.impl.FileInfoSource;
import com.priraro.io.impl.URLHandler;

import java.io.File;
import java.util.List;

/**
 * Lets a platform add file sources and URL handlers to the file system, per directory tag.
 */
public interface FileSystemExt extends SystemProvider {

  /**
   * @param providers the sources built so far; an extension may add to them
   * @return a source to add, or null
   */
  FileInfoSource buildSource(SystemConfiguration sysCfg, List<File> directories, String tag,
      List<FileInfoSource> providers);

  /**
   * @return the handlers to use, normally the given ones plus the extension's
   */
  List<URLHandler> buildUrlHandlers(SystemConfiguration sysCfg, List<File> directories,
      String tag, List<URLHandler> handlers);
}
