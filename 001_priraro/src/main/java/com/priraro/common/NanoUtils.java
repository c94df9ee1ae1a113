package com.priraro.common;

/**
 * Older name of {@link Utils}.
 */
public class NanoUtils extends Utils {

    protected NanoUtils() {
    }
}
