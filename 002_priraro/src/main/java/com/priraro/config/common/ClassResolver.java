package com.priraro.config.common;

/**
 * Resolves class names, and configuration names to their config-bean types.
 */
public interface ClassResolver {

    Class<?> forName(String name) throws ClassNotFoundException;
}
