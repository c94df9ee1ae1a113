package com.priraro.common;

/**
 * Older name of {@link Utils}.
 */
public class PicoUtils extends Utils {

    protected PicoUtils() {
    }
}
