package com.priraro.config.common;

import com.priraro.config.spi.ProviderConfiguration;
import com.priraro.i18n.Code;
import com.priraro.i18n.Level;
import com.priraro.i18n.LogBundle;
import com.priraro.i18n.Message;
import com.priraro.i18n.Severity;
import com.priraro.i18n.Thrown;

/**
 * Log entries of the configuration layer.
 */
@LogBundle
public interface LogMessages {

    @Code(1)
    @Severity(Level.WARNING)
    @Message("Configuration {0} ignored: no provider found")
    void configIgnoredNoProviderFound(String name);

    @Code(2)
    @Severity(Level.INFO)
    @Message("Configuration {0}: {1} replaced by {2}")
    void configReplacement(String name, Object previous, ProviderConfiguration<?> replacement);

    @Code(3)
    @Severity(Level.WARNING)
    @Message("Unable to load or store configurations")
    void configPersistenceFailed(@Thrown Exception e);

    @Code(4)
    @Severity(Level.WARNING)
    @Message("No system provider of type {0}")
    void systemProviderMissing(String type);

    @Code(5)
    @Severity(Level.WARNING)
    @Message("Listed service class {0} cannot be loaded")
    void serviceClassNotFound(String className, @Thrown Throwable e);
}
