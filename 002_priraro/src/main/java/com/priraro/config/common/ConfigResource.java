package com.priraro.config.common;

import java.io.IOException;
import java.io.InputStream;

/**
 * A readable configuration file, named "name-instanceId.cproperties".
 */
public interface ConfigResource {

    String getName();

    InputStream openStream() throws IOException;
}
