/*
 * Warning messages for the file cache provider, declared as an annotated bundle with numeric
 * codes.
 */
package com.priraro.async.file.spi.impl;

import com.priraro.i18n.Code;
import com.priraro.i18n.Level;
import com.priraro.i18n.LogBundle;
import com.priraro.i18n.Message;
import com.priraro.i18n.Severity;
import com.priraro.i18n.Thrown;

@LogBundle
public interface LogMessages {
    @Code( 1 ) @Severity(Level.WARNING) @Message("no scheduled executor service available to perform background file cleanup") void noScheduledExecutorAvailable();
    @Code( 2 ) @Severity(Level.WARNING) @Message("no encryptor available; cached files are stored unencrypted") void noEncryptionAvailable();
    /**
     * Logs a throwable that was caught and not rethrown, as the cleanup pass does for each file it
     * cannot process.
     */
    @Code( 3 ) @Severity(Level.WARNING) @Thrown void swallowing(Throwable t);

}
