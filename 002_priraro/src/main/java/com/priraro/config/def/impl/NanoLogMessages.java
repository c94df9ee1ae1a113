package com.priraro.config.def.impl;

import com.priraro.i18n.Code;
import com.priraro.i18n.Level;
import com.priraro.i18n.LogBundle;
import com.priraro.i18n.Message;
import com.priraro.i18n.Severity;

import java.io.File;

/**
 * Messages of the configuration system.
 */
@LogBundle
public interface NanoLogMessages {

  @Code(1)
  @Severity(Level.INFO)
  @Message("System directories: config={0}, data={1}, bin={2}, meta={3}, public={4}, temp={5}")
  void systemDirs(File configDir, File dataDir, File binDir, File metaDir, File publicDir,
      File tempDir);
}
