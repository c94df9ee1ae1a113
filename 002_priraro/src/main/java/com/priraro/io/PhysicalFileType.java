package com.priraro.io;

/**
 * Kinds of physical file behind a {@link FileInfo}.
 */
public enum PhysicalFileType {
  /** The writable location whose content overrides the shipped one. */
  SYSTEM_OVERRIDE
}
