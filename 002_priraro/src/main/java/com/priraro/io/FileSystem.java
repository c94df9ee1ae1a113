package com.priraro.io;

import com.priraro.inject.Contract;

/**
 * The directories of the runtime, seen as {@link FileInfo} trees.
 */
@Contract
public interface FileSystem {

  FileInfo getConfigDirectory();

  FileInfo getDataDirectory();
}
