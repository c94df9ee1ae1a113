package com.priraro.config.spi;

import com.priraro.inject.Contract;

import java.util.Properties;

/**
 * Sections of overriding properties (e.g. an ini file).
 */
@Contract
public interface PropertyOverrides {

    /** The properties with the named section applied. */
    Properties override(String section, Properties props);

    /** Writes the properties as the named section. */
    void store(String section, Properties props);
}
