/*
 * Exception carrying only a message, which it passes unchanged to PlatformRuntimeException.
 */
package com.priraro.rest.version.checker.api;

import com.priraro.common.PlatformRuntimeException;

public class VersionCheckException extends PlatformRuntimeException {

    public VersionCheckException(String message) {
        super(message);
    }
}
